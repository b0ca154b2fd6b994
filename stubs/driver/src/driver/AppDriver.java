/*
 * Plays the host's part (what Android and the content server do on a device) so that the app can
 * be run from its launcher under Robolectric: starts the stand-in content server, serves
 * ContentService to bindService, starts SplashActivity with the manifest and resources the app
 * ships, and brings up each activity the app starts in turn (a finished one hands its result to
 * the one below). Once the app has come to rest after start-up and after each step, it prints the
 * screen on top: the activity, the toolbar title and the visible texts, and writes a PNG of it
 * (native graphics) to target/screens/.
 *
 * Run as a test (the README's start command); the steps after start-up come in -Ddriver.args,
 * in order: --tap TEXT (in the open drawer, if one is open), --type TEXT (ended with the keyboard's
 * action key), --back, --tab N (the Nth
 * item of the bottom tab bar, from 0), --drawer (the toolbar's drawer button).
 */
package driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDriver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int screenNumber = 0;

    @Test
    public void run() throws Exception {
        // A device's runtime sets up its JNI constants at process start on the main thread; native
        // graphics does so at the first file decode, which in this app runs on a pool thread and
        // can fail there: a decode on the main thread sets them up first.
        File probe = File.createTempFile("probe", ".png");
        android.graphics.BitmapFactory.decodeFile(probe.getPath());
        probe.delete();
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Class<?> serviceClass = Class.forName("elnevo.interred.de.apppublishing.ContentService");
            android.app.Service service = (android.app.Service) Robolectric.buildService((Class) serviceClass).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                    service.onBind(new Intent(app, serviceClass)));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, "elnevo.interred.de.apppublishing.SplashActivity");
            bringUp(launcher);
            settle();

            List<String> args = splitArgs(System.getProperty("driver.args", ""));
            for (int i = 0; i < args.size(); i++) {
                String step = args.get(i);
                Activity top = stack.peek().get();
                System.out.println("\n>> " + step + (step.equals("--back") || step.equals("--drawer") ? "" : " " + args.get(i + 1)));
                if (step.equals("--back")) {
                    top.onBackPressed();
                } else if (step.equals("--drawer")) {
                    Toolbar toolbar = findType(top.getWindow().getDecorView(), Toolbar.class);
                    for (int c = 0; toolbar != null && c < toolbar.getChildCount(); c++) {
                        View button = toolbar.getChildAt(c);
                        if (button instanceof ImageButton && button.getContentDescription() != null
                                && button.getContentDescription().equals(toolbar.getNavigationContentDescription())) {
                            button.performClick();
                        }
                    }
                } else if (step.equals("--tab")) {
                    BottomNavigationMenuView tabs = findType(top.getWindow().getDecorView(), BottomNavigationMenuView.class);
                    if (tabs == null) throw new IllegalArgumentException("no tab bar");
                    tabs.getChildAt(Integer.parseInt(args.get(++i))).performClick();
                } else if (step.equals("--tap")) {
                    String text = args.get(++i);
                    View drawer = openDrawer(top);
                    View view = dialogView() != null ? find(dialogView(), text, false) : null;
                    if (view == null && drawer != null) {
                        // the drawer's list is scrolled to each row in turn until the entry is laid out
                        RecyclerView list = findType(drawer, RecyclerView.class);
                        view = find(drawer, text, false);
                        for (int row = 0; view == null && list != null && row < list.getAdapter().getItemCount(); row++) {
                            list.scrollToPosition(row);
                            layOut(top);
                            view = find(drawer, text, false);
                        }
                    }
                    if (view == null) view = find(top.getWindow().getDecorView(), text, false);
                    while (view != null && !view.isClickable() && view.getParent() instanceof View) {
                        view = (View) view.getParent();
                    }
                    if (view == null) throw new IllegalArgumentException("nothing to tap: " + text);
                    view.performClick();
                } else if (step.equals("--type")) {
                    View field = find(top.getWindow().getDecorView(), null, true);
                    if (field == null) throw new IllegalArgumentException("no text field");
                    ((EditText) field).setText(args.get(++i));
                    // the keyboard's action key (search, done, ...) ends the input
                    ((EditText) field).onEditorAction(((EditText) field).getImeOptions() & EditorInfo.IME_MASK_ACTION);
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                settle();
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the app until it rests (no activity comes or goes and the screen's texts and images stay
     * the same for 1.5 s, at most 20 s in all): started activities come up, finished ones go. Then
     * the screen on top is shown.
     */
    private void settle() throws Exception {
        long start = System.currentTimeMillis();
        long quietSince = start;
        String screen = "";
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() - start < 20000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            ActivityController<? extends Activity> top = stack.peek();
            if (top == null) return;
            ShadowActivity shadow = shadowOf(top.get());
            Intent next = shadow.getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                bringUp(next);
                quietSince = System.currentTimeMillis();
            } else if (top.get().isFinishing()) {
                stack.pop();
                ShadowActivity.IntentForResult request = null;
                top.pause().stop().destroy();
                ActivityController<? extends Activity> below = stack.peek();
                if (below == null) {
                    System.out.println("\n(the app has closed)");
                    return;
                }
                request = shadowOf(below.get()).getNextStartedActivityForResult();
                if (request != null) {
                    shadowOf(below.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                below.restart().resume();
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                System.out.println("(outside the app: " + next.getAction() + " " + next.getDataString() + ")");
            }
            if (stack.peek() != null) {
                View root = layOut(stack.peek().get());
                List<String> texts = new ArrayList<>();
                collectTexts(root, texts);
                String now = stack.peek().get().getClass().getName() + texts + countImages(root);
                if (!now.equals(screen)) {
                    screen = now;
                    quietSince = System.currentTimeMillis();
                }
            }
        }
        if (stack.peek() != null) show(stack.peek().get());
    }

    private void bringUp(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !below.get().isFinishing()) {
            below.pause().stop();
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("(no such activity in the build: " + intent.getComponent().getClassName() + ")");
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.push(controller);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the activity's window out at the screen's size (480 x 800) and draws a frame of it, as
     * the display does (drawing moves scrolls and drawers on); returns its root.
     */
    private static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** Prints the screen and writes its PNG. */
    private void show(Activity activity) throws Exception {
        View root = layOut(activity);
        String name = activity.getClass().getSimpleName();
        System.out.println("\n== " + name);
        int titleId = activity.getResources().getIdentifier("toolbar_headline", "id", activity.getPackageName());
        View title = titleId == 0 ? null : activity.findViewById(titleId);
        if (title instanceof TextView && title.isShown()) {
            System.out.println("toolbar: " + ((TextView) title).getText());
        } else {
            System.out.println("toolbar: -");
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        for (String text : texts) {
            System.out.println("  " + text);
        }
        if (dialogView() != null) {
            List<String> dialogTexts = new ArrayList<>();
            collectTexts(dialogView(), dialogTexts);
            System.out.println("  dialog: " + String.join(" | ", dialogTexts));
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screenNumber, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [" + png.getPath() + "]");
    }

    /** The shown dialog's view, if a dialog is open. */
    private static View dialogView() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The open navigation drawer of the activity, or null. */
    private static View openDrawer(Activity activity) {
        DrawerLayout layout = findType(activity.getWindow().getDecorView(), DrawerLayout.class);
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY && layout.isDrawerOpen(child)) {
                return child;
            }
        }
        return null;
    }

    /** The first view of this type in the tree, or null. */
    private static <T> T findType(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = findType(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static int countImages(View view) {
        int count = view.isShown() && view instanceof ImageView && ((ImageView) view).getDrawable() != null ? 1 : 0;
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += countImages(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getWidth() > 0) {
            String state = view instanceof android.widget.CompoundButton ? (((android.widget.CompoundButton) view).isChecked() ? " [an]" : " [aus]") : "";
            texts.add(((TextView) view).getText().toString().replace('\n', ' ') + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first shown view with this text, or the first shown text field. */
    private static View find(View view, String text, boolean field) {
        if (!view.isShown()) return null;
        if (field ? view instanceof EditText
                : view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, field);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Splits the steps like a shell: words, or 'quoted' / "quoted" texts. */
    private static List<String> splitArgs(String line) {
        List<String> args = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        }
        return args;
    }
}
