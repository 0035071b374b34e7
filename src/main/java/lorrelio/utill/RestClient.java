package lorrelio.utill;

import javafx.application.Platform;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Builds the web service client for one base URL, such as
 * "http://chat.example.com/index.php/desktop/". Callbacks are delivered on the JavaFX thread, so
 * the screens they change stay on it.
 */
public class RestClient {

    private final ApiService apiService;

    public RestClient(String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(Platform::runLater)
                .build();
        apiService = retrofit.create(ApiService.class);
    }

    public ApiService get() {
        return apiService;
    }
}
