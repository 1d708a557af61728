package elronex.view.constants;

public class Constants {
    /**
     * Must equal the "finish" case in RadioNotificationService.onStartCommand.
     */
    public static String FINISH_ACTION = "finish";

    /**
     * Endpoint of the station's API; a run or test points it at its own server.
     */
    public static String API_URL = "http://api.radio-station.example";
}
