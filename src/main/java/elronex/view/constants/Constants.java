package elronex.view.constants;

public class Constants {
    /**
     * Must equal the "finish" case in RadioNotificationService.onStartCommand.
     */
    public static String FINISH_ACTION = "finish";
}
