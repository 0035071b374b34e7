/*
 * Lets the user hand an open chat session over to other agents or to one department from inside a
 * dialog. setInfo must run after FXML injection, since it stores the dialog, the dashboard
 * controller and the language bundle that every handler relies on, labels the controls and starts
 * loading agents. The two radio buttons switch which list is visible and request that list
 * whenever it is still empty; both lists arrive asynchronously from the REST client and are
 * rendered through Platform.runLater. Agent choices live on each AgentData and the department
 * choice in departmentId, and the forward button sends whichever matches the selected radio
 * button. Successes and errors both end in the dashboard's alert.
 */
package lorrelio.dashboard;

import lorrelio.Lorrelio;
import lorrelio.utill.AppData;
import lorrelio.utill.RestClient;
import lorrelio.utill.datamodel.AgentData;
import lorrelio.utill.datamodel.AgentResponse;
import lorrelio.utill.datamodel.DepartmentData;
import lorrelio.utill.datamodel.DepartmentResponse;
import lorrelio.utill.datamodel.ResponseResult;

import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXRadioButton;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.HBox;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ForwordRequestController implements Initializable
{

    @FXML private HBox hBoxWaiting;
    @FXML private Label labelForwardTo;
    @FXML private RadioButton radioAgents;
    @FXML private RadioButton radioDepartment;
    @FXML private Label labelForwordTo;
    @FXML private ListView<DepartmentData> listViewDepartment;
    @FXML private ListView<AgentData> listViewAgents;
    @FXML private Button buttonForword;
    @FXML private Button buttonCancel;
    /**
     * The agents from the last load; the cells write their ticked state onto these same objects,
     * which is what getAgentsIds reads. Each load replaces the list, so earlier ticks are dropped.
     */
    ArrayList<AgentData> agentsList = new ArrayList<>();
    private ArrayList<DepartmentData> departmentList = new ArrayList<>();
    AppData appData = Lorrelio.appData;
    private int chatSessionId;
    /**
     * Zero means no department chosen yet; the forward button skips the department request until a
     * cell click stores a positive id.
     */
    private int departmentId = 0;
    private DashBoardController dashBoardController;
    private ResourceBundle lngBndl;
    private JFXDialog dialog;
    /**
     * Shared by all department cells so that checking one department unchecks the others; agent
     * cells get no group, so several agents can be ticked.
     */
    private final ToggleGroup group = new ToggleGroup();
   
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
       // These handlers read lngBndl, which is only set in setInfo, so setInfo must have run
       // before the user clicks. A reload happens only while the list is empty, so a server that
       // returns no agents is asked again on every click.
       radioAgents.setOnMouseClicked((MouseEvent event) -> {
           labelForwordTo.setText(lngBndl.getString("text_select_agent"));
           listViewAgents.setVisible(true);
           listViewDepartment.setVisible(false);
           if(agentsList.isEmpty()){
                getAgentsList();
            }
        });
        
       radioDepartment.setOnMouseClicked((MouseEvent event) -> {
           labelForwordTo.setText(lngBndl.getString("text_select_department"));
           listViewAgents.setVisible(false);
           listViewDepartment.setVisible(true);
           if(departmentList.isEmpty()){
                getDepartmentsList();
            }
       });
       
       buttonForword.setOnMouseClicked((MouseEvent event)->{
            
            // The agent path sends only when at least one agent is ticked; the department path
            // needs a department to have been clicked first.
            if(radioAgents.isSelected()){
                String agentsIds = getAgentsIds();
                if(!agentsIds.isEmpty()){
                    forwordRequestToAgents(agentsIds);
                }
            }
            if(radioDepartment.isSelected() && departmentId > 0){
                forwordRequestToDepartment();
            }
        
       });
        
       
       // Closes the dialog handed in through setInfo; nothing is sent.
       buttonCancel.setOnMouseClicked((MouseEvent event) -> {
            dialog.close();
        });
       
    }

    /**
     * Must be called once the FXML fields are injected, because it writes to them and starts the
     * agent request straight away.
     */
    public void setInfo(JFXDialog dialog, int chatSessionId,DashBoardController dashBoardController, ResourceBundle lngBndl){
        this.dialog = dialog;
        this.dashBoardController = dashBoardController;
        this.lngBndl = lngBndl;
        buttonForword.setText(lngBndl.getString("btn_forward"));
        buttonCancel.setText(lngBndl.getString("btn_cancel"));
        radioAgents.setText(lngBndl.getString("text_agent"));
        radioDepartment.setText(lngBndl.getString("text_department"));
        labelForwardTo.setText(lngBndl.getString("text_forward"));
        // Set before getAgentsList below, which sends this id with its request.
        this.chatSessionId = chatSessionId;
        labelForwordTo.setText(lngBndl.getString("text_select_agent"));
        listViewAgents.setVisible(true);
        getAgentsList();
        listViewDepartment.setVisible(false);
    }
       
            
    private void getDepartmentsList()
    {
        hBoxWaiting.setVisible(true);
        try{
            hBoxWaiting.setVisible(true);
            // The catch around this covers failures while building the client or queuing the call;
            // network errors arrive later in onFailure instead.
            Call<DepartmentResponse> call = new RestClient(AppData.BASE_URL).get().getDepartmentList(chatSessionId,AppData.APPKEY);
            call.enqueue(new Callback<DepartmentResponse>() {
                @Override
                public void onResponse(Response<DepartmentResponse> response, Retrofit retrofit) {
                    // A response without a body, as on an HTTP error, is shown as an error.
                    DepartmentResponse departmentResponse = response.body();
                    if(departmentResponse != null && departmentResponse.getError().isEmpty())
                    {
                        // A missing list becomes an empty one, so showDepartmentsList and the
                        // isEmpty checks never see null.
                        if(departmentResponse.getDepartmentList() != null)
                        {
                            departmentList = departmentResponse.getDepartmentList();
                        }
                        else
                        {
                            departmentList = new ArrayList<DepartmentData>();
                        }   
                         
                        Platform.runLater(() -> {
                            hBoxWaiting.setVisible(false);
                        });
                            
                        // Safe to call from the callback thread, as showDepartmentsList posts its
                        // own work to the FX thread.
                        showDepartmentsList(departmentList);
                    }
                    else
                    {
                        // Without a body the HTTP status message is shown, otherwise the server's
                        // error text.
                        showAlert(departmentResponse == null ? response.message() : departmentResponse.getError());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);
                    showAlert(throwable.getMessage());
                }
            });
        }catch(Exception e){
            hBoxWaiting.setVisible(false);
             showAlert(e.getMessage());
        }
    }
    
    /**
     * Same flow as getDepartmentsList, for agents; called from setInfo and from the agent radio
     * button.
     */
    private void getAgentsList()
    {
        hBoxWaiting.setVisible(true);
        try{
            Call<AgentResponse> call = new RestClient(AppData.BASE_URL).get().getAgentList(chatSessionId,AppData.APPKEY);
            call.enqueue(new Callback<AgentResponse>() {
                @Override
                public void onResponse(Response<AgentResponse> response, Retrofit retrofit) {
                    AgentResponse agentResponse = response.body();
                    if(agentResponse != null && agentResponse.getError().isEmpty())
                    {
                        if(agentResponse.getAgentListData() != null)
                        {
                            agentsList = agentResponse.getAgentListData();
                        }
                        else
                        {
                            agentsList = new ArrayList<AgentData>();
                        }   
                        
                        Platform.runLater(() -> {
                            hBoxWaiting.setVisible(false);
                        }); 
                        showAgentsList(agentsList);
                    }
                    else
                    {
                        showAlert(agentResponse == null ? response.message() : agentResponse.getError());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);
                    showAlert(throwable.getMessage());
                }
            });
        }catch(Exception e){
            hBoxWaiting.setVisible(false);
            showAlert(e.getMessage());
        }
    }
    
    /**
     * Runs on the FX thread so it can be called from network callbacks. The custom cell factory is
     * installed only when there are items; with none the ListView keeps its default cells and
     * simply shows nothing.
     */
    private void showDepartmentsList(ArrayList<DepartmentData> departmentList)
    {
        
        Platform.runLater(() -> {
            listViewDepartment.setItems(FXCollections.observableArrayList(departmentList));
            if(departmentList.size()>0)
            {
                listViewDepartment.setCellFactory((ListView<DepartmentData> listView) -> {
                    RadioDepartmentListCell cell = new RadioDepartmentListCell();
                    cell.setBackground(Background.EMPTY);
                    return cell;
                } );
            }
        });
        
    }
    
    private void showAgentsList(ArrayList<AgentData> agentsList)
    {
        
        Platform.runLater(() -> {
            // observableArrayList copies the element references into a new list, so the ListView
            // holds the same AgentData objects as agentsList and ticks made in the cells are
            // visible to getAgentsIds.
            listViewAgents.setItems(FXCollections.observableArrayList(agentsList));
            if(agentsList.size()>0)
            {
                listViewAgents.setCellFactory((ListView<AgentData> listView) -> {
                    RadioAgentListCell cell = new RadioAgentListCell();
                    cell.setBackground(Background.EMPTY);
                    return cell;
                } );
            }
        });
        
    }
    
    
      /**
       * Sends the comma-separated ids from getAgentsIds; on success the dashboard drops the chat
       * from its recent list and shows the localized success text.
       */
      private void forwordRequestToAgents(String agentsIds)
    {
        System.out.println("agentsIds :"+ agentsIds);
        hBoxWaiting.setVisible(true);
        try{
            // The request carries the logged-in user's id from appData, the session being
            // forwarded and the chosen ids.
            Call<ResponseResult> call = new RestClient(AppData.BASE_URL).get().forwardChatToAgent(
                    appData.getUserId(),
                    chatSessionId,
                    agentsIds,
                    AppData.APPKEY);
            call.enqueue(new Callback<ResponseResult>() {
                @Override
                public void onResponse(Response<ResponseResult> response, Retrofit retrofit) {
                    ResponseResult forwardResponse = response.body();
                    if(forwardResponse != null && forwardResponse.getError().isEmpty())
                    {
                        
                        // On success the chat is removed from the recent list and the success
                        // alert takes the dialog's place, both on the FX thread. (Closing the
                        // dialog first would let its closing animation remove the alert.)
                        Platform.runLater(() -> {
                            dashBoardController.removeFromRecentChat();
                            dashBoardController.showAlert(lngBndl.getString("text_request_forwarded_sucess"));
                        }); 
                    }
                    else
                    {
                        // A failed forward leaves the dialog open so the user can try again or
                        // cancel.
                        showAlert(forwardResponse == null ? response.message() : forwardResponse.getError());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);
                    showAlert(throwable.getMessage());
                }
            });
        }catch(Exception e){
            hBoxWaiting.setVisible(false);
            showAlert(e.getMessage());
        }
    }
    
    
    /**
     * Department counterpart of forwordRequestToAgents; departmentId is positive here because the
     * forward handler checks it.
     */
    private void forwordRequestToDepartment()
    {
        hBoxWaiting.setVisible(true);
        try{
            Call<ResponseResult> call = new RestClient(AppData.BASE_URL).get().forwardChatToDepartment(
                    appData.getUserId(),
                    chatSessionId,
                    departmentId,
                    AppData.APPKEY);
            call.enqueue(new Callback<ResponseResult>() {
                @Override
                public void onResponse(Response<ResponseResult> response, Retrofit retrofit) {
                    ResponseResult forwardResponse = response.body();
                    if(forwardResponse != null && forwardResponse.getError().isEmpty())
                    {
                        Platform.runLater(() -> {
                            dashBoardController.removeFromRecentChat();
                            dashBoardController.showAlert(lngBndl.getString("text_request_forwarded_sucess"));
                        }); 
                    }
                    else
                    {
                        showAlert(forwardResponse == null ? response.message() : forwardResponse.getError());
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    hBoxWaiting.setVisible(false);
                    showAlert(throwable.getMessage());
                }
            });
        }catch(Exception e){
            hBoxWaiting.setVisible(false);
            showAlert(e.getMessage());
        }
    }
    
    
    /**
     * Joins the ids of ticked agents in list order with commas, with no leading comma; for agents
     * 4, 7 and 9 with 4 and 9 ticked the result is "4,9". With nothing ticked it returns "", which
     * the forward handler treats as nothing to send.
     */
    private String getAgentsIds(){
        
        int size = agentsList.size();
        String agentsIds = "";
        for(int i=0;i<size;i++){
            if(agentsList.get(i).isSelected()){
                if(agentsIds.isEmpty()){
                    agentsIds += agentsList.get(i).getId();
                }else{
                    agentsIds += ","+agentsList.get(i).getId();
                }
            }
        }
        return agentsIds;
    }
    
    
    // Hides the waiting indicator and shows the message in the dashboard's alert, which takes
    // this dialog's place.
    public void showAlert(String message)
    {
        Platform.runLater(() -> {
            hBoxWaiting.setVisible(false);
        });
        // Relies on dashBoardController having been set by setInfo.
        dashBoardController.showAlert(message);
    }
    
    /**
     * A fresh radio button is built on each update, for example when a row is selected or cells are
     * reused while scrolling, so its checked state is restored from agentData.isSelected().
     */
    private class RadioAgentListCell extends ListCell<AgentData> {
        @Override
        public void updateItem(AgentData agentData, boolean empty) {
            super.updateItem(agentData, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                // A new radio button is made for every update and it gets no toggle group, so each
                // agent can be checked or unchecked on its own.
                JFXRadioButton radioButton = new JFXRadioButton(agentData.getName());
                radioButton.setSelected(agentData.isSelected());
                radioButton.setStyle("-fx-padding:  5 5 5 0  ;    -fx-margin:  8 0 5 0  ;    -fx-text-fill: #404040;\n"
                        + "    -fx-font-size:14px;");
                // Read on mouse click, after the button has toggled, so the stored flag matches
                // what the user now sees; a second click unchecks it and clears the flag.
                radioButton.setOnMouseClicked((MouseEvent event) -> {
                    agentData.setSelected(radioButton.isSelected());
                });
                setGraphic(radioButton);
            }            
        }
    }
    
    /**
     * Department cell; because its buttons share group, only one department is shown as chosen at
     * a time.
     */
    private class RadioDepartmentListCell extends ListCell<DepartmentData> {
        @Override
        public void updateItem(DepartmentData departmentData, boolean empty) {
            super.updateItem(departmentData, empty);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                JFXRadioButton radioButton = new JFXRadioButton(departmentData.getName());
                radioButton.setStyle("-fx-padding:  5 5 5 0  ;-fx-margin:  8 0 5 0  ;    -fx-text-fill: #404040;\n"
                        + "    -fx-font-size:14px;");
                radioButton.setToggleGroup(group);
                // Rebuilt like the agent cells, so the chosen department stays checked.
                radioButton.setSelected(departmentData.getId() == departmentId);
                radioButton.setOnMouseClicked((MouseEvent event) -> {
                    // Only the last clicked department is kept; clicking an already checked button
                    // inside a toggle group leaves it checked, so the id stays the same.
                    departmentId = departmentData.getId();
                });
                setGraphic(radioButton);
            }            
        }
    }

}
