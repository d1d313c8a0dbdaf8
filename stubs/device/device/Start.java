// The start: runs the app on the stand-in device under Robolectric, driven by text commands from standard input.
package device;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * Reads one command a line (tap, type, select, seek, menu, back, allow, deny, launch, wait, shot)
 * and prints the screen after each. The app's own activities run in a stack kept here.
 */
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void session() throws Exception {
            new Start().session();
        }
    }

    /** An activity of the stack, its caller and request code (-1: no result wanted). */
    static class Entry {
        ActivityController<? extends Activity> controller;
        Entry caller;
        Intent intent;
        int requestCode;
    }

    /** A view found by text; list, pos and row are set when it is in a list row. */
    static class Hit {
        View view, row;
        ViewGroup list;
        int pos;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> external = new ArrayList<>();
    private final Set<Object> answered = new HashSet<>();
    private final Set<View> opened = new HashSet<>();
    private final Set<Thread> baseline = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int toasts;

    static void say(String line) {
        System.out.println(line);
    }

    void session() throws Exception {
        Device.install(app);
        say("device storage: " + Device.STORAGE);
        run("launch");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                say("> " + line);
                run(line);
            }
        }
    }

    /** Runs the command, lets a second of the user's time pass, prints the screen; shows the app's crashes. */
    private void run(String line) {
        for (int phase = 0; phase < 2; phase++) {
            try {
                if (phase == 1) {
                    print();
                    continue;
                }
                command(line.split(" ")[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
                for (int i = 0; i < 10; i++) {
                    step();
                }
            } catch (Throwable e) {
                while (e.getCause() != null) e = e.getCause();
                say("! " + e);
                for (StackTraceElement frame : e.getStackTrace()) {
                    if (frame.getClassName().startsWith("com.elberio")) say("!   at " + frame);
                }
            }
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).controller.get();
    }

    private void command(String cmd, String arg) throws Exception {
        if (cmd.equals("launch")) {
            while (!stack.isEmpty()) {
                stack.remove(stack.size() - 1).controller.close();
            }
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
            return;
        } else if (cmd.equals("wait")) {
            // Background threads and ffmpeg finish while the app's clock runs along (10 minutes at most).
            long end = System.currentTimeMillis() + 600000;
            for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet = busy() ? 0 : quiet + 1) {
                step();
                Thread.sleep(100);
            }
            return;
        } else if (stack.isEmpty()) {
            say("! the app is closed; 'launch' starts it");
            return;
        }
        Activity top = top();
        List<View> windows = windows();
        View root = windows.get(0);
        for (View window : windows) {
            // A popup that takes no focus (a field's error bubble) takes neither keys nor taps.
            if ((((WindowManager.LayoutParams) window.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) root = window;
        }
        String[] parts = arg.split(" ", 2);
        View view = cmd.equals("select") || cmd.equals("seek") ? first(root, parts[0]) : null;
        if (cmd.equals("tap")) {
            Hit hit = find(root, arg, true);
            hit = hit != null ? hit : find(root, arg, false);
            Menu menu = actionMode(top);
            if (hit == null && item(menu, arg) == null && root == windows.get(0)) menu = options(top);
            if (hit != null) {
                click(hit);
            } else if (item(menu, arg) != null) {
                ((MenuBuilder) menu).performItemAction(item(menu, arg), 0);
            } else {
                say("! nothing called '" + arg + "' on the screen");
            }
        } else if (cmd.equals("type")) {
            View edit = root.findFocus() instanceof EditText ? root.findFocus() : first(root, EditText.class);
            MenuItem search = item(options(top), SearchView.class);
            if (edit == null && root == windows.get(0) && search != null) {
                search.expandActionView();
                step();
                edit = first(root, EditText.class);
            }
            if (edit == null) {
                say("! no edit field on the screen");
                return;
            }
            // The argument replaces the field's whole content in one setText call, so a
            // TextWatcher sees a single change. A keyboard on a device sends one change per key
            // instead.
            edit.requestFocus();
            ((EditText) edit).setText(arg);
            ((EditText) edit).setSelection(arg.length());
        } else if (cmd.equals("select") && view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            int pos = -1;
            for (int i = 0; i < spinner.getCount(); i++) {
                if (String.valueOf(spinner.getItemAtPosition(i)).equalsIgnoreCase(parts[1])) pos = i;
            }
            spinner.setSelection(pos >= 0 ? pos : Integer.parseInt(parts[1]));
        } else if (cmd.equals("seek") && view instanceof SeekBar) {
            // As a finger drags it: start tracking, move (from the user), stop tracking.
            ReflectionHelpers.callInstanceMethod(view, "onStartTrackingTouch");
            ReflectionHelpers.callInstanceMethod(ProgressBar.class, view, "setProgressInternal",
                    ClassParameter.from(int.class, Integer.parseInt(parts[1])),
                    ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
            ReflectionHelpers.callInstanceMethod(view, "onStopTrackingTouch");
        } else if (cmd.equals("menu")) {
            MenuItem item = item(options(top), arg);
            if (item != null) {
                ((MenuBuilder) options(top)).performItemAction(item, 0);
            } else {
                say("! no menu item '" + arg + "'");
            }
        } else if (cmd.equals("back")) {
            long now = SystemClock.uptimeMillis();
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        } else if ((cmd.equals("allow") || cmd.equals("deny")) && pending() != null) {
            ShadowActivity.PermissionsRequest request = pending();
            answered.add(request);
            int[] results = new int[request.requestedPermissions.length];
            if (cmd.equals("allow")) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
                Arrays.fill(results, -1);
            }
            // The answer goes straight to the top activity's onRequestPermissionsResult within
            // this command: 0 (granted) for each permission on allow, -1 (denied) on deny. On a
            // device it arrives later, after the system dialog closes.
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        } else if (cmd.equals("shot")) {
            Bitmap bitmap = draw(windows);
            File file = new File(arg).getAbsoluteFile();
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            say("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } else {
            say("! can't: " + cmd + " " + arg);
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) throws Exception {
        Entry entry = new Entry();
        entry.caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        entry.intent = intent;
        entry.requestCode = requestCode;
        if (entry.caller != null) entry.caller.controller.pause();
        entry.controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        if (entry.caller != null) entry.caller.controller.stop();
        stack.add(entry);
    }

    /**
     * 100 ms of the user's time on the main thread: follows activity starts and finishes, then
     * draws the screen so scrolls and animations move on.
     */
    private void step() throws Exception {
        shadowMainLooper().idleFor(Duration.ofMillis(100));
        // A video view opened on a file with no duration that ffprobe can read reports an error, as a phone's player does.
        View video = stack.isEmpty() ? null : first(windows().get(0), VideoView.class);
        ShadowVideoView shadow = video == null ? null : Shadow.extract(video);
        if (shadow != null && shadow.getVideoPath() != null && opened.add(video) && shadow.getOnErrorListener() != null
                && MediaProvider.probe(new File(shadow.getVideoPath())).duration == 0) {
            // The error listener gets null as its MediaPlayer argument, with MEDIA_ERROR_UNKNOWN
            // and an extra of 0. Android's VideoView passes its own player to the listener
            // instead.
            shadow.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
                shadowOf(app).getNextStartedActivity();
                Intent intent = started.intent;
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(intent, started.requestCode);
                    changed = true;
                } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                    external.add(intent);
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry entry = stack.get(i);
                if (entry.controller.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (wasTop) entry.controller.pause();
                    if (wasTop && !stack.isEmpty()) stack.get(i - 1).controller.restart();
                    if (entry.requestCode >= 0 && stack.contains(entry.caller)) {
                        ShadowActivity finished = shadowOf(entry.controller.get());
                        shadowOf(entry.caller.controller.get()).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty()) stack.get(i - 1).controller.resume();
                    entry.controller.close();
                    changed = true;
                }
            }
        }
        if (!stack.isEmpty()) draw(windows());
    }

    /** True while the app has a child process (ffmpeg), a thread of its own at work or a task due. */
    private boolean busy() {
        if (ProcessHandle.current().children().findAny().isPresent()) return true;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!baseline.contains(thread) && !thread.isDaemon() && thread != Thread.currentThread()
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return !shadowMainLooper().isIdle();
    }

    private ShadowActivity.PermissionsRequest pending() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        return request == null || answered.contains(request) ? null : request;
    }

    /** The shown windows of the top activity, bottom first: its own, then its dialogs and popups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(top().getWindow().getDecorView());
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            Context owner = root.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner == top() && root != windows.get(0) && root.getVisibility() == View.VISIBLE) windows.add(root);
        }
        return windows;
    }

    /** Visible, and on screen when attached (not a page of a pager beside the shown one). */
    private static boolean shown(View view) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (!view.isAttachedToWindow() || view.getGlobalVisibleRect(new Rect())) return true;
        // A view scrolled out of its scroll view can be scrolled to.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof HorizontalScrollView || parent instanceof ScrollView) return shown((View) parent);
        }
        return false;
    }

    private static boolean isList(View view) {
        return (view instanceof AdapterView && !(view instanceof Spinner)) || view instanceof RecyclerView;
    }

    /** Rows of a list, children of another view group. */
    private static int count(View view) {
        return view instanceof RecyclerView ? ((RecyclerView) view).getAdapter().getItemCount()
                : isList(view) ? ((AdapterView) view).getCount() : view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() : 0;
    }

    /** The view of row pos: shown, scrolled to (RecyclerView) or made by the adapter (AdapterView). */
    private static View row(ViewGroup list, int pos) {
        if (list instanceof AdapterView) {
            AdapterView view = (AdapterView) list;
            View child = pos >= view.getFirstVisiblePosition() ? view.getChildAt(pos - view.getFirstVisiblePosition()) : null;
            return child != null ? child : view.getAdapter().getView(pos, null, view);
        }
        RecyclerView view = (RecyclerView) list;
        if (view.findViewHolderForAdapterPosition(pos) == null) {
            view.scrollToPosition(pos);
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
        RecyclerView.ViewHolder holder = view.findViewHolderForAdapterPosition(pos);
        return holder == null ? null : holder.itemView;
    }

    private static String name(int id) {
        try {
            // Ids made by View.generateViewId are no resources.
            return id >>> 24 != 0 && id != View.NO_ID ? RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String text(View view) {
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        text = text == null || text.length() == 0 ? view.getContentDescription() : text;
        return text == null || text.length() == 0 ? null : text.toString().replace("\n", "\\n");
    }

    private static boolean matches(String value, String wanted, boolean exact) {
        return value != null && (exact ? value.equalsIgnoreCase(wanted) : value.toLowerCase().contains(wanted.toLowerCase()));
    }

    private static boolean matches(View view, String wanted, boolean exact) {
        return matches(text(view), wanted, exact) || exact && matches(name(view.getId()), wanted, true);
    }

    /**
     * The first shown view of class what, or called what (text, description or id name), list rows
     * included; "N:" is row N.
     */
    private static Hit find(View view, Object what, boolean exact) {
        if (view == null || !shown(view) || view.getParent() instanceof Toolbar && view instanceof TextView) return null;
        Hit hit = new Hit();
        hit.view = view;
        if (what instanceof Class ? ((Class<?>) what).isInstance(view) : matches(view, (String) what, exact)) return hit;
        for (int i = 0; i < count(view); i++) {
            View child = isList(view) ? row((ViewGroup) view, i) : ((ViewGroup) view).getChildAt(i);
            Hit found = find(child, what, exact);
            if (isList(view) && (found != null || what.equals(i + ":"))) {
                hit.list = (ViewGroup) view;
                hit.pos = i;
                hit.row = child;
                hit.view = found != null ? found.view : child;
                return hit;
            }
            if (found != null) return found;
        }
        return null;
    }

    private static View first(View view, Object what) {
        Hit hit = find(view, what, true);
        return hit == null ? null : hit.view;
    }

    /** Clicks the nearest clickable view or list row; other views get a touch at their middle. */
    @SuppressWarnings("unchecked")
    private static void click(Hit hit) {
        for (View view = hit.view; view != null; ) {
            ViewParent parent = view.getParent();
            if (view.isClickable() || view.hasOnClickListeners()) {
                view.performClick();
                return;
            } else if (parent instanceof Spinner) {
                ((Spinner) parent).performClick();
                return;
            } else if (parent instanceof AdapterView || view == hit.row && hit.list instanceof AdapterView) {
                AdapterView list = (AdapterView) (parent instanceof AdapterView ? parent : hit.list);
                int pos = parent instanceof AdapterView ? list.getPositionForView(view) : hit.pos;
                list.performItemClick(view, pos, list.getItemIdAtPosition(pos));
                return;
            }
            view = view != hit.row && parent instanceof View ? (View) parent : null;
        }
        int[] at = new int[2];
        hit.view.getLocationInWindow(at);
        float x = at[0] + hit.view.getWidth() / 2f, y = at[1] + hit.view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        hit.view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        hit.view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The options menu the action bar shows (the activity's and its fragments' items). */
    private static Menu options(Activity activity) {
        Object panel = ReflectionHelpers.callInstanceMethod(((AppCompatActivity) activity).getDelegate(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return panel == null ? null : (Menu) ReflectionHelpers.getField(panel, "menu");
    }

    private static Menu actionMode(Activity activity) {
        ActionMode mode = ReflectionHelpers.getField(((AppCompatActivity) activity).getDelegate(), "mActionMode");
        return mode == null ? null : mode.getMenu();
    }

    /** A visible item (submenus included) titled or id-named wanted, or with an action view of class wanted. */
    private static MenuItem item(Menu menu, Object wanted) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && (wanted instanceof Class ? ((Class<?>) wanted).isInstance(item.getActionView())
                    : matches(String.valueOf(item.getTitle()), (String) wanted, true) || matches(name(item.getItemId()), (String) wanted, true))) {
                return item;
            }
            MenuItem sub = item.hasSubMenu() ? item(item.getSubMenu(), wanted) : null;
            if (sub != null) return sub;
        }
        return null;
    }

    private void print() {
        if (stack.isEmpty()) {
            say("(the app is closed; 'launch' starts it)");
        } else {
            ActionBar bar = ((AppCompatActivity) top()).getSupportActionBar();
            say("[" + top().getClass().getSimpleName() + "]" + (bar == null || !bar.isShowing() ? "" : " title \"" + bar.getTitle() + "\""
                    + (bar.getSubtitle() != null ? " subtitle \"" + bar.getSubtitle() + "\"" : "")));
            if (pending() != null) {
                say("-- permission dialog: allow " + Arrays.toString(pending().requestedPermissions) + "? (allow / deny)");
            }
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0; i--) {
                int type = ((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).type;
                say(i == 0 ? "-- activity" : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                        && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "-- popup" : "-- dialog");
                walk(windows.get(i));
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            say("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        for (Intent intent : external) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            say("=> intent to another app: " + (inner != null ? "chooser of " + describe(inner) : describe(intent)));
        }
        external.clear();
    }

    private static String describe(Intent intent) {
        String s = "action " + intent.getAction() + (intent.getData() != null ? ", data " + intent.getData() : "")
                + (intent.getType() != null ? ", type " + intent.getType() : "");
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            s += ", " + key + "=" + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return s;
    }

    /** Prints each shown view with text or a control; a list prints one line a row. */
    private static void walk(View view) {
        if (!shown(view) || view.getParent() instanceof Toolbar && view instanceof TextView) return;
        String line = describe(view);
        if (isList(view)) {
            say("  " + line + " (" + count(view) + " rows)");
            View first = ((ViewGroup) view).getChildAt(0);
            for (int pos = 0; pos < count(view); pos++) {
                StringBuilder s = new StringBuilder();
                rowText(row((ViewGroup) view, pos), s);
                say("    " + pos + ":" + s);
            }
            if (view instanceof RecyclerView && first != null) row((ViewGroup) view, ((RecyclerView) view).getChildAdapterPosition(first));
            return;
        }
        if (line != null) say("  " + line);
        for (int i = 0; !(view instanceof Spinner) && i < count(view); i++) {
            walk(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Class, id name, text and state of a view with text or a control; null for other views. */
    private static String describe(View view) {
        String text = text(view);
        if (text == null && !view.isClickable() && !(view instanceof Checkable || view instanceof EditText
                || view instanceof Spinner || view instanceof SeekBar || view instanceof VideoView || isList(view))) {
            return null;
        }
        String s = view.getClass().getSimpleName();
        s = (s.isEmpty() ? view.getClass().getSuperclass().getSimpleName() : s) + (name(view.getId()) != null ? " #" + name(view.getId()) : "");
        if (text != null) s += " \"" + text + "\"";
        if (view instanceof EditText && text == null && ((EditText) view).getHint() != null) {
            s += " hint \"" + ((EditText) view).getHint() + "\"";
        }
        if (view instanceof Checkable) s += ((Checkable) view).isChecked() ? " [x]" : " [ ]";
        if (view instanceof Spinner) s += " = \"" + ((Spinner) view).getSelectedItem() + "\"";
        if (view instanceof SeekBar) s += " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        if (view instanceof VideoView) {
            String path = ((ShadowVideoView) Shadow.extract(view)).getVideoPath();
            s += (((VideoView) view).isPlaying() ? " playing " : " stopped ") + path
                    + (path != null ? " (" + MediaProvider.probe(new File(path)).duration + " ms)" : "");
        }
        Object drawable = view instanceof ImageView && ((ImageView) view).getDrawable() != null
                ? Shadow.extract(((ImageView) view).getDrawable()) : null;
        if (drawable instanceof ShadowDrawable && ((ShadowDrawable) drawable).getCreatedFromResId() > 0) {
            s += " " + name(((ShadowDrawable) drawable).getCreatedFromResId());
        }
        return view.isEnabled() ? s : s + " (disabled)";
    }

    /** A row in one line: its texts, check marks and the id names of its shown images. */
    private static void rowText(View view, StringBuilder s) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (text(view) != null) s.append(" \"").append(text(view)).append('"');
        if (view instanceof Checkable) s.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        if (view instanceof ImageView && text(view) == null && name(view.getId()) != null) s.append(" #").append(name(view.getId()));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            rowText(((ViewGroup) view).getChildAt(i), s);
        }
    }

    /** The windows of the screen drawn bottom first, dimmed behind dialogs. */
    private static Bitmap draw(List<View> windows) {
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window != screen && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                at[1] = (screen.getHeight() - window.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
