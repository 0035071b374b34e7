/*
 * Wraps a SQLite file through plain JDBC, opening a new connection for each statement and closing
 * it afterwards. createDB must run before any other call, since it creates the seven tables when
 * they are missing. Every add method goes through store, which builds an upsert on the table's
 * primary key. Every read goes through query, which maps each row with a Row lambda, and both bind
 * their values in order through prepare. Reads of per-user tables filter by Lorrelio.appData's
 * user id at the moment of the call, and SQL errors surface as IllegalStateException.
 */
package lorrelio.utill;

import lorrelio.Lorrelio;
import lorrelio.utill.datamodel.ChatListData;
import lorrelio.utill.datamodel.ChatMessageData;
import lorrelio.utill.datamodel.OfflineData;
import lorrelio.utill.datamodel.OfflineMessageData;
import lorrelio.utill.datamodel.OnlineData;
import lorrelio.utill.datamodel.UserData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The local SQLite store: the server address, the remembered user, and a mirror of the server's
 * lists that the dashboard repaints from. The file is the system property lorrelio.db, by default
 * lorrelio.db in the working directory. Rows are kept per user; the getters return the rows of
 * the logged-in user (Lorrelio.appData).
 */
public class DataBaseHelper {

    /**
     * Maps the current row to one object. query advances the cursor itself, so an implementation
     * only reads columns.
     */
    private interface Row<T> {
        T read(ResultSet resultSet) throws SQLException;
    }

    /**
     * Each entry is a table name plus column list, appended to CREATE TABLE IF NOT EXISTS. The
     * composite keys that include user_id keep one row per logged-in user. They are also the ON
     * CONFLICT targets that store names, and SQLite accepts a conflict target only if it matches a
     * unique key, so the keys passed to store must match these.
     */
    private static final String[] TABLES = {
        "settings (name TEXT PRIMARY KEY, value TEXT)",
        "user (id INTEGER PRIMARY KEY, display_name TEXT, profile_pic TEXT, email TEXT, bg_color TEXT)",
        "history (id INTEGER, user_id INTEGER, name TEXT, email TEXT, ip_address TEXT, panel_name TEXT,"
        + " panel_address TEXT, profile_pic TEXT, department TEXT, unread INTEGER, bg_color TEXT,"
        + " PRIMARY KEY (id, user_id))",
        "conversation (id INTEGER, chat_session_id INTEGER, sender_id INTEGER, message TEXT, sort_order INTEGER,"
        + " user_id INTEGER, PRIMARY KEY (chat_session_id, sort_order, user_id))",
        "online_request (id INTEGER, user_id INTEGER, name TEXT, email TEXT, ip_address TEXT, panel_name TEXT,"
        + " panel_address TEXT, profile_pic TEXT, tag_name TEXT, chat_session_id INTEGER, sender_id INTEGER,"
        + " message TEXT, request_type TEXT, agent_id INTEGER, agent_name TEXT, agent_email TEXT,"
        + " agent_profile_pic TEXT, bg_color TEXT, PRIMARY KEY (id, user_id))",
        "offline_request (id INTEGER, user_id INTEGER, name TEXT, image TEXT, email TEXT, sender_id INTEGER,"
        + " message TEXT, department TEXT, bg_color TEXT, PRIMARY KEY (id, user_id))",
        "offline_conversation (id INTEGER, user_id INTEGER, request_id INTEGER, message TEXT, sender_id INTEGER,"
        + " PRIMARY KEY (id, user_id))"
    };

    public void createDB() {
        // IF NOT EXISTS makes the call harmless on every start, but it also leaves existing tables
        // unchanged, so a column added here never reaches an existing file.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                statement.execute("CREATE TABLE IF NOT EXISTS " + table);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getBaseUrl() {
        // A missing setting gives "" rather than null.
        ArrayList<String> urls = query("SELECT value FROM settings WHERE name = ?", rs -> rs.getString(1), "base_url");
        return urls.isEmpty() ? "" : urls.get(0);
    }

    public void addBaseUrl(String url) {
        // name is the key, so a second call overwrites the stored address instead of adding a row.
        store("settings", "name", new String[]{"name", "value"}, "base_url", url);
    }

    public UserData getUserDetail() {
        // Returns null when no user is stored, as after deleteUser.
        ArrayList<UserData> users = query("SELECT id, display_name, profile_pic, email, bg_color FROM user LIMIT 1",
                rs -> new UserData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
        return users.isEmpty() ? null : users.get(0);
    }

    public void addUser(int id, String displayName, String profilePic, String email, String bgColor) {
        store("user", "id", new String[]{"id", "display_name", "profile_pic", "email", "bg_color"},
                id, displayName, profilePic, email, bgColor);
    }

    public void deleteUser() {
        update("DELETE FROM user");
    }

    public void addHistoryVisitor(int id, String name, String email, String ipAddress, String panelName,
            String panelAddress, String profilePic, String department, int unread, String bgColor) {
        // userId() is read at the call, so the row belongs to whoever is logged in then.
        store("history", "id, user_id", new String[]{"id", "user_id", "name", "email", "ip_address", "panel_name",
            "panel_address", "profile_pic", "department", "unread", "bg_color"},
                id, userId(), name, email, ipAddress, panelName, panelAddress, profilePic, department, unread, bgColor);
    }

    /**
     * The chats closed or forwarded last come first.
     */
    public ArrayList<ChatListData> getHistoryUsers() {
        // An upsert updates the existing row in place and keeps its rowid, so storing a known
        // visitor again does not move it up; only newly inserted visitors come first. The message
        // is "" because the history table stores none.
        return query("SELECT id, name, email, ip_address, panel_name, panel_address, profile_pic, department, unread,"
                + " bg_color FROM history WHERE user_id = ? ORDER BY rowid DESC",
                rs -> new ChatListData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6), rs.getString(7), "", rs.getString(8), rs.getInt(9), rs.getString(10)), userId());
    }

    /**
     * A message is one row per chat and sortOrder, so saving it again under the server's id
     * replaces the row.
     */
    public void addConversation(long id, int chatSessionId, int senderId, String message, long sortOrder, int userId) {
        store("conversation", "chat_session_id, sort_order, user_id", new String[]{"id", "chat_session_id",
            "sender_id", "message", "sort_order", "user_id"}, id, chatSessionId, senderId, message, sortOrder, userId);
    }

    /**
     * The visitor's messages carry the name, picture and colour given; the user's own carry the
     * user's.
     */
    public ArrayList<ChatMessageData> getConversationList(int chatSessionId, String name, String profilePic,
            String bgColor) {
        // Read once before the query; it must be set, since every own row uses it. With user id 7,
        // a row whose sender is 7 gets the user's name, picture and colour, while sender 12 gets
        // the arguments; status is always "".
        UserData user = Lorrelio.appData.getUserData();
        return query("SELECT id, sort_order, sender_id, message FROM conversation WHERE chat_session_id = ?"
                + " AND user_id = ? ORDER BY sort_order", rs -> {
                    boolean own = rs.getInt(3) == userId();
                    return new ChatMessageData(rs.getInt(1), rs.getLong(2), own ? user.getDisplayName() : name,
                            own ? user.getProfilePic() : profilePic, rs.getString(4), "", rs.getInt(3), chatSessionId,
                            own ? user.getBgColor() : bgColor);
                }, chatSessionId, userId());
    }

    public void addNewRequest(int id, String name, String email, String ipAddress, String panelName,
            String panelAddress, String profilePic, String tagName, int chatSessionId, int senderId, String message,
            int userId, String requestType, int agentId, String agentName, String agentEmail, String agentProfilePic,
            String bgColor) {
        store("online_request", "id, user_id", new String[]{"id", "user_id", "name", "email", "ip_address",
            "panel_name", "panel_address", "profile_pic", "tag_name", "chat_session_id", "sender_id", "message",
            "request_type", "agent_id", "agent_name", "agent_email", "agent_profile_pic", "bg_color"},
                id, userId, name, email, ipAddress, panelName, panelAddress, profilePic, tagName, chatSessionId,
                senderId, message, requestType, agentId, agentName, agentEmail, agentProfilePic, bgColor);
    }

    /**
     * Deletes the user's online requests whose id is not in the comma-joined list, such as
     * "12,15,40"; "" deletes them all.
     */
    public void removeClosedOnlineRequest(String ids) {
        // For example, "12, 15,,40" trims and drops the blank to give 12, 15 and 40. A non-numeric
        // entry throws NumberFormatException before anything is deleted.
        Object[] kept = Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty())
                .map(Integer::valueOf).toArray();
        // The user id comes first and the kept ids follow, in the same order as the placeholders
        // below.
        Object[] values = new Object[kept.length + 1];
        values[0] = userId();
        System.arraycopy(kept, 0, values, 1, kept.length);
        // Three kept ids give "NOT IN (?,?,?)". None give "NOT IN ()", which SQLite treats as an
        // empty list, so every row of the user goes.
        update("DELETE FROM online_request WHERE user_id = ? AND id NOT IN ("
                + String.join(",", Collections.nCopies(kept.length, "?")) + ")", values);
    }

    public ArrayList<OnlineData> getOnlineRequests() {
        // Requests come back in ascending id order.
        return query("SELECT id, name, email, ip_address, panel_name, panel_address, profile_pic, tag_name,"
                + " chat_session_id, sender_id, message, request_type, agent_id, agent_name, agent_email,"
                + " agent_profile_pic, bg_color FROM online_request WHERE user_id = ? ORDER BY id",
                rs -> new OnlineData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                        rs.getString(6), rs.getString(7), rs.getString(8), rs.getInt(9), rs.getInt(10),
                        rs.getString(11), rs.getString(12), rs.getInt(13), rs.getString(14), rs.getString(15),
                        rs.getString(16), rs.getString(17)), userId());
    }

    public void addOfflineRequest(int id, String name, String image, String email, int senderId, String message,
            String department, int userId, String bgColor) {
        store("offline_request", "id, user_id", new String[]{"id", "user_id", "name", "image", "email", "sender_id",
            "message", "department", "bg_color"}, id, userId, name, image, email, senderId, message, department,
                bgColor);
    }

    public ArrayList<OfflineData> getOfflineRequests() {
        return query("SELECT id, name, image, email, sender_id, message, department, bg_color FROM offline_request"
                + " WHERE user_id = ? ORDER BY id",
                rs -> new OfflineData(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5),
                        rs.getString(6), rs.getString(7), rs.getString(8)), userId());
    }

    public void addOfflineConversation(int id, int requestId, String message, int senderId, int userId) {
        store("offline_conversation", "id, user_id", new String[]{"id", "user_id", "request_id", "message",
            "sender_id"}, id, userId, requestId, message, senderId);
    }

    /**
     * The visitor's messages carry the name and image given; the user's replies carry the user's
     * picture.
     */
    public ArrayList<OfflineMessageData> getOfflineConversationList(int requestId, String name, String image) {
        UserData user = Lorrelio.appData.getUserData();
        return query("SELECT id, message, sender_id FROM offline_conversation WHERE request_id = ? AND user_id = ?"
                + " ORDER BY id", rs -> {
                    boolean own = rs.getInt(3) == userId();
                    // The row id fills the first two arguments and the fourth is "". Own replies
                    // take the user's display name and picture, and others take the name and image
                    // given.
                    return new OfflineMessageData(rs.getInt(1), rs.getInt(1), own ? user.getDisplayName() : name, "",
                            own ? user.getProfilePic() : image, rs.getString(2), rs.getInt(3), requestId);
                }, requestId, userId());
    }

    private static int userId() {
        return Lorrelio.appData.getUserId();
    }

    private static Connection connect() throws SQLException {
        // The property is read on each connection, so a change while running points later calls at
        // another file.
        return DriverManager.getConnection("jdbc:sqlite:" + System.getProperty("lorrelio.db", "lorrelio.db"));
    }

    /**
     * Inserts a row, or updates the row with the same key columns. A stored bg_color is kept, so a
     * row keeps its colour however often the polls store it again.
     */
    private void store(String table, String keys, String[] columns, Object... values) {
        // The keys are split on ", " exactly, as every caller writes them. Other spacing would
        // leave key columns in the SET list.
        List<String> keyColumns = Arrays.asList(keys.split(", "));
        StringBuilder updates = new StringBuilder();
        for (String column : columns) {
            // For settings with key "name" this gives "value = excluded.value", where excluded is
            // the row that failed to insert. For history it covers every column except id, user_id
            // and bg_color.
            if (!keyColumns.contains(column) && !column.equals("bg_color")) {
                updates.append(updates.length() == 0 ? "" : ", ").append(column).append(" = excluded.").append(column);
            }
        }
        // For settings this builds INSERT INTO settings (name, value) VALUES (?, ?) ON CONFLICT
        // (name) DO UPDATE SET value = excluded.value. The values must follow the column order.
        update("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.length, "?")) + ") ON CONFLICT (" + keys
                + ") DO UPDATE SET " + updates, values);
    }

    private void update(String sql, Object... values) {
        // try-with-resources closes the statement and then the connection, also when the update
        // fails.
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> ArrayList<T> query(String sql, Row<T> row, Object... values) {
        ArrayList<T> rows = new ArrayList<>();
        // Every row is read into the list before the connection closes, so callers never hold an
        // open ResultSet.
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, values);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(row.read(resultSet));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            // setObject lets the driver choose the SQL type from the Java type (Integer, Long or
            // String), and JDBC parameter indexes start at 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
