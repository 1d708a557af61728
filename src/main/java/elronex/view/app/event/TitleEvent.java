package elronex.view.app.event;

/**
 * Bus event asking the activity to show a screen's title.
 */
public class TitleEvent {

    private final String title;

    public TitleEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
