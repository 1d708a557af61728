/*
 * Drives the main activity through its navigation drawer and checks each screen against files
 * written to the local server. The screens cover the top ten, the guide, frequencies, about,
 * sharing and the drawer's links. The helpers open a drawer item and settle, read the list rows as
 * strings, and trigger a pull-to-refresh directly.
 */
package elronex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import elronex.view.adapter.TopAdapter;
import elronex.view.fragment.AboutFragment;
import elronex.view.fragment.FrequencyFragment;
import elronex.view.fragment.LiveFragment;
import elronex.view.fragment.StreamFragment;
import elronex.view.fragment.TopFragment;
import elronex.view.model.TopSong;

public class DrawerTest extends AppTestBase {

    /**
     * The test assumes the week starts on Monday, with index 0 as the first day tab.
     */
    private static final String[] DAYS = {"Pzt", "Sal", "Car", "Per", "Cum", "Cmt", "Paz"};

    private View screen() {
        return activity.findViewById(R.id.content_frame);
    }

    private DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /**
     * The drawer opens without animation, and the item is selected the way a tap would select it.
     * settle and frames then let the request answer and let the drawer finish closing.
     */
    private void open(int item) throws Exception {
        drawer().openDrawer(GravityCompat.START, false);
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.navigation_drawer)).getMenu().findItem(item));
        settle();
        frames();
    }

    /**
     * The list's rows, laid out whole: each row's status type, then the texts of the given views.
     */
    private List<String> rows(int... ids) {
        // Measuring the list 20000 pixels tall lays out every row, so
        // findViewHolderForAdapterPosition finds a holder for each one.
        RecyclerView list = screen().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row with none of the given views comes out as just its view type, for example "0".
            // A row with both texts comes out like "1|İstanbul|92.8".
            StringBuilder row = new StringBuilder().append(list.getAdapter().getItemViewType(i));
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            for (int id : ids) {
                TextView text = item.findViewById(id);
                row.append(text == null ? "" : "|" + text.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private void pullToRefresh() throws Exception {
        // The private listener is read by reflection and called directly; this runs the same
        // refresh path that a swipe gesture would start.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        settle();
    }

    @Test
    public void eachItemShowsItsScreenAndTitleAndClosesTheDrawer() throws Exception {
        launch();
        Object[][] items = {{R.id.nav_frequency, FrequencyFragment.class, "Frekanslar"},
                {R.id.nav_top, TopFragment.class, "Top 10"}, {R.id.nav_stream, StreamFragment.class, "Yayın Akışı"},
                {R.id.nav_about, AboutFragment.class, "Hakkında"}, {R.id.nav_live, LiveFragment.class, "Example FM"}};
        for (Object[] item : items) {
            open((Integer) item[0]);
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            assertEquals(item[1], shown.getClass());
            assertEquals(item[2], activity.getSupportActionBar().getTitle());
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        }
        open(R.id.nav_sleep_mode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sleep_popup).getVisibility());
        // Sleep mode only shows the popup and leaves the current screen in place.
        assertEquals(LiveFragment.class, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void afterRotationTheScreenPutsBackItsTitle() throws Exception {
        launch();
        open(R.id.nav_top);
        // The title is overwritten first, so the assertion proves that the rotation itself
        // restored it.
        activity.getSupportActionBar().setTitle("other");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        idle();
        assertEquals("Top 10", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void topTenListsTheSongsBetweenAdRowsAndRefreshes() throws Exception {
        write("tops", "[{\"position\":1,\"song_name\":\"GÜLÜMSE \",\"singer_name\":\"SEZEN AKSU\",\"image\":\"" + server.url() + "/img/1\"},"
                + "{\"position\":2,\"song_name\":\"kuzu kuzu\",\"singer_name\":\"tarkan\"},"
                + "{\"position\":3,\"song_name\":\"Bu Akşam\",\"singer_name\":\"dUMAN\"}]");
        launch();
        open(R.id.nav_top);
        // Expects titles cased word by word and trimmed ("GÜLÜMSE " becomes "Gülümse"), a type 2
        // row after the first song, and a type 0 first row and type 3 last row around the songs.
        assertEquals(Arrays.asList("0", "1|1|Gülümse|Sezen Aksu", "2", "1|2|Kuzu Kuzu|Tarkan", "1|3|Bu Akşam|Duman", "3"),
                rows(R.id.number_txt, R.id.song_name_txt, R.id.artist_name_txt));
        waitFor(() -> server.requests.contains("/img/1"));

        write("tops", "[{\"position\":1,\"song_name\":\"yeni\",\"singer_name\":\"biri\"}]");
        pullToRefresh();
        // After a refresh with one song, the list is rebuilt with the type 2 row placed before
        // that song, and the refresh spinner is stopped.
        assertEquals(Arrays.asList("0", "2", "1|Yeni|Biri", "3"), rows(R.id.song_name_txt, R.id.artist_name_txt));
        assertFalse(((SwipeRefreshLayout) screen().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void aReusedTopRowKeepsNothingOfTheSongBefore() {
        // The second song has only a position, so binding it after the first shows whether the
        // holder clears what the first song left behind.
        List<TopSong> songs = Arrays.asList(new Gson().fromJson(
                "[{\"position\":1,\"song_name\":\"a\",\"singer_name\":\"b\"},{\"position\":2}]", TopSong[].class));
        for (TopSong song : songs) {
            song.setStatus(8000);
        }
        Context app = RuntimeEnvironment.getApplication();
        TopAdapter adapter = new TopAdapter(app, songs);
        TopAdapter.TopItemHolder row = (TopAdapter.TopItemHolder) adapter.onCreateViewHolder(new FrameLayout(app), 1);
        adapter.onBindViewHolder(row, 0);
        row.artistImage.setImageResource(R.drawable.logo); // the first song's artwork
        adapter.onBindViewHolder(row, 1);
        // Number "2" with empty song and artist texts means the earlier values were overwritten.
        assertEquals("2||", row.numberText.getText() + "|" + row.songText.getText() + "|" + row.artistText.getText());
        assertEquals(R.drawable.placeholder, shadowOf(row.artistImage.getDrawable()).getCreatedFromResId());
    }

    private String guide() {
        StringBuilder guide = new StringBuilder("{\"guide\":[");
        for (String day : DAYS) {
            // The opening "{\"guide\":[" is 10 characters long, so only the first day is written
            // without a leading comma.
            guide.append(guide.length() > 10 ? "," : "").append("{\"items\":[{\"name\":\"").append(day)
                    .append(" Sabah\",\"start_time\":\"07:00\",\"end_time\":\"10:00\",\"image\":\"").append(server.url())
                    .append("/img/").append(day).append("\"},{\"name\":\"").append(day)
                    .append(" Gece\",\"start_time\":\"23:00\",\"end_time\":\"01:00\"}]}");
        }
        return guide.append("]}").toString();
    }

    @Test
    public void guideOpensOnTodayAndEachTabListsThatDay() throws Exception {
        write("guide", guide());
        launch();
        open(R.id.nav_stream);
        RadioGroup tabs = screen().findViewById(R.id.radio_group);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Calendar numbers Sunday as 1 and Monday as 2. (2+5)%7 = 0 puts Monday on the first tab,
        // and (1+5)%7 = 6 puts Sunday on the last.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        assertEquals(tabs.getChildAt(today).getId(), tabs.getCheckedRadioButtonId());
        String day = DAYS[today];
        assertEquals(Arrays.asList("0", "1|07:00 - 10:00|" + day + " Sabah", "1|23:00 - 01:00|" + day + " Gece", "3"),
                rows(R.id.hour_txt, R.id.program_name_txt));
        waitFor(() -> server.requests.contains("/img/" + day));
        // Position 2 is the night program, which has no image, so it must show the placeholder.
        ImageView noImage = ((RecyclerView) screen().findViewById(R.id.recycler_view))
                .findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.program_img);
        assertEquals(R.drawable.placeholder, shadowOf(noImage.getDrawable()).getCreatedFromResId());

        int other = (today + 1) % 7;
        tabs.getChildAt(other).performClick();
        assertEquals("1|07:00 - 10:00|" + DAYS[other] + " Sabah", rows(R.id.hour_txt, R.id.program_name_txt).get(1));

        write("guide", "{\"guide\":[]}");
        pullToRefresh();
        // An empty guide puts the selection back on the first tab. The count of two confirms that
        // the refresh made exactly one more request.
        assertEquals(tabs.getChildAt(0).getId(), tabs.getCheckedRadioButtonId());
        assertEquals(2, server.requests.stream().filter("/guide"::equals).count());

        // Refreshing with one changed name checks that the list is rebuilt from the new answer,
        // not kept from the old one.
        write("guide", guide().replace("Pzt Sabah", "Pzt Yeni"));
        pullToRefresh();
        assertEquals("1|07:00 - 10:00|Pzt Yeni", rows(R.id.hour_txt, R.id.program_name_txt).get(1));
    }

    @Test
    public void frequenciesListTheStationsBetweenAdRows() throws Exception {
        write("frequencies", "[{\"city\":\"İstanbul\",\"freq\":\"92.8\"},{\"city\":\"Ankara\",\"freq\":\"104.1\"}]");
        launch();
        open(R.id.nav_frequency);
        assertEquals(Arrays.asList("0", "1|İstanbul|92.8", "1|Ankara|104.1", "3"),
                rows(R.id.frequency_name_txt, R.id.frequency_value_txt));
        // The loading dialog is among the shown dialogs, so this checks that the load closed it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void listScreensOfflineShowTheAlertAndRequestNothing() throws Exception {
        launch();
        // The connection is dropped only after launch, so the live screen still loaded normally.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = server.requests.size();
        for (int item : new int[]{R.id.nav_top, R.id.nav_stream, R.id.nav_frequency}) {
            open(item);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(activity.getString(R.string.no_connection), message.getText().toString());
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // An unchanged request count shows that none of the three screens contacted the server
        // while offline.
        assertEquals(before, server.requests.size());
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        launch();
        open(R.id.nav_about);
        assertEquals(activity.getString(R.string.about_text), ((TextView) ((ViewGroup) screen()).getChildAt(0)).getText().toString());
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareButtonOpensAChooserWithTheSong() throws Exception {
        launch();
        screen().findViewById(R.id.share_btn).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Şu anda Example FM'de Artist - Song dinliyorum. http://www.radio-station.example @ExampleFM",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private ShadowPackageManager packages() {
        return shadowOf(activity.getPackageManager());
    }

    /**
     * Registers an activity that answers the action. With schemes the filter matches those URI
     * schemes; without any, it matches text/plain data, which is what a send intent with plain
     * text uses.
     */
    private void installActivity(String pkg, String action, String... schemes) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packages().addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        if (schemes.length == 0) {
            try {
                filter.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new AssertionError(e);
            }
        }
        packages().addIntentFilterForActivity(component, filter);
    }

    @Test
    public void sharePopupSendsToTheAppOrSaysItIsMissing() throws Exception {
        launch();
        // With activity checking on, starting an intent that nothing resolves throws, which lets
        // the app's missing-app branch run.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String text = "Şu anda Example FM'de Artist - Song dinliyorum. http://www.radio-station.example";
        Object[][] apps = {{R.id.btn_facebook, "com.facebook.katana", "Facebook"},
                {R.id.btn_twitter, "com.twitter.android", "Twitter"}, {R.id.btn_whatsapp, "com.whatsapp", "WhatsApp"}};
        View popup = screen().findViewById(R.id.footer);
        // For each app, the first click happens before it is installed and must show the toast and
        // hide the popup. The second click happens after installation and must send the text to
        // that package.
        for (Object[] app : apps) {
            popup.setVisibility(View.VISIBLE);
            popup.findViewById((Integer) app[0]).performClick();
            assertEquals("Cannot find " + app[2], ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, popup.getVisibility());
            installActivity((String) app[1], Intent.ACTION_SEND);
            popup.findViewById((Integer) app[0]).performClick();
            Intent sent = nextStarted();
            assertEquals(app[1], sent.getPackage());
            assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        }
        popup.setVisibility(View.VISIBLE);
        popup.findViewById(R.id.btn_close).performClick();
        assertEquals(View.GONE, popup.getVisibility());
    }

    private List<String> openLinks() {
        List<String> opened = new ArrayList<>();
        // Each id is clicked in turn, and the address of the activity it started is recorded in
        // that order.
        for (int id : new int[]{R.id.ic_facebook, R.id.ic_twitter, R.id.ic_instagram, R.id.ic_snapchat, R.id.slowturk_txt}) {
            activity.findViewById(id).performClick();
            opened.add(nextStarted().getDataString());
        }
        return opened;
    }

    @Test
    public void drawerLinksOpenTheAppsElseTheBrowser() throws Exception {
        launch();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installActivity("browser", Intent.ACTION_VIEW, "https", "http");
        // With only the browser installed, every link falls back to its web address.
        assertEquals(Arrays.asList("https://www.facebook.com/example_radio", "https://twitter.com/example_radio",
                "https://www.instagram.com/example_radio", "https://snapchat.com/add/example_radio",
                "http://www.radio-station.example"), openLinks());

        installActivity("com.facebook.katana", Intent.ACTION_VIEW, "fb");
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        packages().installPackage(twitter);
        installActivity("com.twitter.android", Intent.ACTION_VIEW, "twitter");
        installActivity("com.instagram.android", Intent.ACTION_VIEW, "http");
        List<String> opened = openLinks();
        // Once the apps are installed, the first three links switch to their app addresses; the
        // other two are not checked here.
        assertEquals(Arrays.asList("fb://page/123456789012", "twitter://user?user_id=123456789",
                "http://instagram.com/_u/example_radio"), opened.subList(0, 3));
    }
}
