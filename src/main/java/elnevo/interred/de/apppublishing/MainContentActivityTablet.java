package elnevo.interred.de.apppublishing;

/**
 * The main screen on tablets: the same drawer, tab bar and content as MainContentActivity, in its
 * tablet layout and in either orientation.
 */
public class MainContentActivityTablet extends MainContentActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID == R.layout.activity_main ? R.layout.activity_main_tablet : layoutResID);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // not locked to portrait
    }
}
