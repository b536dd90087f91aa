package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import pinpad.device.SimulatedPinpad;

/**
 * The host side of the app under Robolectric: Bluetooth on with stand-in pinpads bonded, a back
 * stack that starts every activity the app starts and hands results back, the main looper and the
 * clock kept running, every screen printed, and user actions (tap, type, pick, back, wait, show).
 */
public class AppHost {

    public static final String LAUNCHER = "com.veldenia.mpos.MainActivity";
    public static final long TICK_MS = 25;

    /** One activity on the back stack. */
    public static class Entry {
        public final ActivityController<? extends Activity> controller;
        public final Activity activity;
        public final Entry caller;
        public final int request;
        public final boolean translucent;
        boolean resumed = true;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Entry caller, int request) {
            this.controller = controller;
            this.activity = controller.get();
            this.caller = caller;
            this.request = request;
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            this.translucent = a.getBoolean(0, false);
            a.recycle();
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public PrintStream out = System.out;
    public double settleSeconds = Double.parseDouble(System.getProperty("settle", "0.5"));
    private String lastScreen = "";
    private int toasts;

    /** Bluetooth on, {@code count} pinpads bonded, permissions of property {@code grant} given. */
    public AppHost(int count) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String serial = System.getProperty("pinpad.serial", SimulatedPinpad.DEFAULT_SERIAL);
        long base = serial.matches("\\d{9}") ? Long.parseLong(serial) : 210000001L;
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            BluetoothDevice d = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i + 1));
            shadowOf(d).setName("PP0" + String.format("%09d", base + i));
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty())
            shadowOf(app).grantPermissions(grant.split(","));
    }

    public AppHost() {
        this(Integer.getInteger("pinpads", 1));
    }

    /** Starts the launcher activity and lets the app run until it is quiet. */
    public AppHost launch() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, LAUNCHER);
            out.println("--- start " + LAUNCHER);
            stack.add(new Entry(Robolectric.buildActivity(Class.forName(LAUNCHER).asSubclass(Activity.class), intent).setup(), null, -1));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        pump();
        return this;
    }

    public Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : topEntry().activity;
    }

    public String topName() {
        return stack.isEmpty() ? "(none)" : top().getClass().getSimpleName();
    }

    // ---- looper, clock, starts and finishes ----------------------------------------------------

    /** Runs the main looper, starts what was started, closes what finished, until nothing moves. */
    public void pump() {
        for (int guard = 0; guard < 100; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = takeStarts();
            moved |= takeFinishes();
            if (!moved)
                break;
        }
        int n = ShadowToast.shownToastCount();
        if (n != toasts) {
            toasts = n;
            out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        }
        String s = screen();
        if (!s.equals(lastScreen)) {
            lastScreen = s;
            out.print(s);
        }
    }

    /** Lets {@code seconds} pass (real threads run, the looper clock moves along). */
    public void run(double seconds) {
        runUntil(null, seconds);
    }

    /** Runs until an activity named {@code simpleName} is on top (true) or the time is over. */
    public boolean runUntil(String simpleName, double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!topName().equals(simpleName)) {
            if (System.nanoTime() > end || stack.isEmpty())
                return false;
            pump();
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            pump();
        }
        return true;
    }

    private boolean takeStarts() {
        ShadowApplication sa = shadowOf(app);
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        while ((r = sa.getNextStartedActivityForResult()) != null) {
            started.add(r);
            sa.getNextStartedActivity();
        }
        Collections.reverse(started); // Robolectric hands them back newest first
        Entry caller = topEntry();
        for (ShadowActivity.IntentForResult s : started)
            start(s.intent, s.requestCode, caller);
        return !started.isEmpty();
    }

    private void start(Intent intent, int request, Entry caller) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName))
                cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<? extends Activity> cls = null;
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
        } catch (Exception e) {
            // outside the app, or not in the manifest
        }
        String from = caller == null ? "app" : caller.activity.getClass().getSimpleName();
        if (cls == null) {
            out.println("--- outside intent from " + from + ": action=" + intent.getAction() + " data=" + intent.getData()
                    + (request >= 0 ? " (request " + request + ", answered RESULT_CANCELED)" : ""));
            if (request >= 0 && caller != null)
                shadowOf(caller.activity).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        int flags = intent.getFlags();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        int at = -1;
        for (int i = stack.size() - 1; i >= 0 && at < 0; i--)
            if (stack.get(i).activity.getClass() == cls)
                at = i;
        if (at >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK)) {
            Entry found = stack.get(at);
            for (int i = at + 1; i < stack.size(); i++)
                stack.get(i).activity.finish(); // cleared: their results go back as on a phone
            if (!singleTop && mode < ActivityInfo.LAUNCH_SINGLE_TASK)
                found.activity.finish(); // recreated below
            takeFinishes();
            if (stack.contains(found)) {
                toFront(found, intent);
                return;
            }
            at = -1;
        } else if (at >= 0 && at == stack.size() - 1 && singleTop) {
            toFront(stack.get(at), intent);
            return;
        }
        Entry below = topEntry();
        pause(below);
        Entry e;
        if (at >= 0 && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.add(e = stack.remove(at));
            toFront(e, intent);
        } else {
            out.println("--- start " + cls.getSimpleName() + " from " + from + (request >= 0 ? " (request " + request + ")" : ""));
            stack.add(e = new Entry(Robolectric.buildActivity(cls, intent).setup(), caller, request));
        }
        if (below != null && below != e && !e.translucent)
            stop(below);
    }

    private void pause(Entry e) {
        if (e != null && e.resumed)
            e.controller.pause();
        if (e != null)
            e.resumed = false;
    }

    private void stop(Entry e) {
        if (!e.stopped)
            e.controller.stop();
        e.stopped = true;
    }

    /** Hands a new intent to an activity now on top and resumes it. */
    private void toFront(Entry e, Intent intent) {
        out.println("--- to front " + e.activity.getClass().getSimpleName() + " (new intent)");
        pause(e);
        e.controller.newIntent(intent);
        if (e.stopped)
            e.controller.restart();
        e.stopped = false;
        if (!e.activity.isFinishing()) {
            e.controller.resume();
            e.resumed = true;
        }
    }

    private void close(Entry e) {
        pause(e);
        stop(e);
        e.controller.destroy();
    }

    private boolean takeFinishes() {
        boolean moved = false;
        for (;;) {
            int at = -1;
            for (int i = stack.size() - 1; i >= 0 && at < 0; i--)
                if (stack.get(i).activity.isFinishing())
                    at = i;
            if (at < 0)
                return moved;
            moved = true;
            Entry e = stack.remove(at);
            pause(e);
            Entry next = at == stack.size() ? topEntry() : null;
            if (next != null && next.stopped)
                next.controller.restart();
            if (next != null)
                next.stopped = false;
            ShadowActivity se = shadowOf(e.activity);
            String name = e.activity.getClass().getSimpleName();
            if (e.request >= 0 && e.caller != null && stack.contains(e.caller)) {
                out.println("--- " + name + " finished: result " + se.getResultCode() + " to "
                        + e.caller.activity.getClass().getSimpleName() + " (request " + e.request + ")");
                shadowOf(e.caller.activity).callOnActivityResult(e.request, se.getResultCode(), se.getResultIntent());
            } else {
                out.println("--- " + name + " finished");
            }
            if (next != null && !next.resumed && !next.activity.isFinishing() && next == topEntry()) {
                next.controller.resume();
                next.resumed = true;
            }
            close(e);
        }
    }

    // ---- the screen as text --------------------------------------------------------------------

    /** The activities seen now: the top one and, under translucent ones, those below. */
    private List<Entry> visible() {
        List<Entry> v = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            v.add(stack.get(i));
            if (!stack.get(i).translucent)
                break;
        }
        return v;
    }

    /** Dialogs showing over the visible activities, newest first. */
    public List<Dialog> dialogs() {
        List<Dialog> d = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        List<Entry> vis = visible();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dlg = shown.get(i);
            Context c = dlg.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            for (Entry e : vis)
                if (dlg.isShowing() && c == e.activity && !d.contains(dlg))
                    d.add(dlg);
        }
        return d;
    }

    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a == null)
            return "=== SCREEN (none: the app has finished) ===\n";
        sb.append("=== SCREEN ").append(a.getClass().getSimpleName()).append(" ===\n");
        walk(a.getWindow().getDecorView(), sb, "  ");
        for (Dialog d : dialogs()) {
            sb.append("  --- dialog ---\n");
            walk(d.getWindow().getDecorView(), sb, "    ");
        }
        return sb.toString();
    }

    public void show() {
        lastScreen = screen();
        out.print(lastScreen);
    }

    private String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void walk(View v, StringBuilder sb, String ind) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = idName(v);
        String tag = id == null ? "" : "[" + id + "] ";
        if (v instanceof AdapterView) {
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            sb.append(ind).append("list ").append(tag).append(ad == null ? "(no adapter)" : ad.getCount() + " rows").append('\n');
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                sb.append(ind).append("  ").append(i).append(": ").append(rowText((AdapterView<?>) v, i)).append('\n');
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = String.valueOf(t.getText());
            String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton
                    ? (((CompoundButton) v).isChecked() ? "check [x]" : "check [ ]") : v instanceof Button ? "button" : "text";
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null)
                text = "(hint: " + t.getHint() + ")";
            if (!text.isEmpty() || v instanceof EditText)
                sb.append(ind).append(kind).append(' ').append(tag).append(text.replace("\n", "\\n")).append('\n');
            if (t.getText() instanceof Spanned) {
                Spanned sp = (Spanned) t.getText();
                for (ClickableSpan cs : sp.getSpans(0, sp.length(), ClickableSpan.class))
                    sb.append(ind).append("  link: ").append(sp.subSequence(sp.getSpanStart(cs), sp.getSpanEnd(cs))).append('\n');
            }
        } else if (id != null && v.hasOnClickListeners()) {
            sb.append(ind).append("tappable ").append(tag).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), sb, ind);
    }

    private String rowText(AdapterView<?> list, int row) {
        List<View> views = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        try {
            collect(list.getAdapter().getView(row, null, list), views);
        } catch (RuntimeException e) {
            // the item itself below
        }
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                texts.add(((TextView) v).getText().toString());
        return texts.isEmpty() ? String.valueOf(list.getAdapter().getItem(row)) : String.join(" | ", texts);
    }

    // ---- user actions ----------------------------------------------------------------------------

    /** The roots a user can touch now: dialogs first (newest first), then the top activity. */
    private List<View> roots() {
        List<View> r = new ArrayList<>();
        for (Dialog d : dialogs())
            r.add(d.getWindow().getDecorView());
        if (top() != null)
            r.add(top().getWindow().getDecorView());
        return r;
    }

    /** The visible view with this id entry name, or (when {@code byText}) this visible text. */
    public View find(String key, boolean byText) {
        for (View root : roots()) {
            List<View> all = new ArrayList<>();
            collect(root, all);
            for (View v : all)
                if (key.equals(idName(v)))
                    return v;
            for (int pass = 0; byText && pass < 2; pass++)
                for (View v : all)
                    if (v instanceof TextView) {
                        String t = ((TextView) v).getText().toString().trim();
                        if (pass == 0 ? t.equalsIgnoreCase(key) : t.contains(key))
                            return v;
                    }
        }
        return null;
    }

    private void collect(View v, List<View> all) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        all.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), all);
    }

    /** Taps a view by id name or text; a link (clickable span) by its text. */
    public boolean tap(String key) {
        View v = find(key, true);
        if (v == null)
            return false;
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned sp = (Spanned) ((TextView) v).getText();
            ClickableSpan[] spans = sp.getSpans(0, sp.length(), ClickableSpan.class);
            for (ClickableSpan cs : spans) {
                String st = sp.subSequence(sp.getSpanStart(cs), sp.getSpanEnd(cs)).toString().trim();
                if (st.equalsIgnoreCase(key) || st.contains(key) || (!v.hasOnClickListeners() && spans.length == 1)) {
                    cs.onClick(v);
                    return true;
                }
            }
        }
        v.performClick(); // false when no click listener, e.g. a check box
        return true;
    }

    public boolean type(String id, String text) {
        View v = find(id, false);
        if (!(v instanceof TextView))
            return false;
        ((TextView) v).setText(text);
        return true;
    }

    public boolean pick(String id, int row) {
        View v = find(id, false);
        if (!(v instanceof AdapterView))
            return false;
        AdapterView<?> list = (AdapterView<?>) v;
        if (list.getAdapter() == null || row < 0 || row >= list.getAdapter().getCount())
            return false;
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        if (child == null)
            child = list.getAdapter().getView(row, null, list);
        return list.performItemClick(child, row, list.getAdapter().getItemId(row));
    }

    public boolean back() {
        List<Dialog> d = dialogs();
        if (!d.isEmpty())
            d.get(0).onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        else
            return false;
        return true;
    }

    /** Runs one action line; false when its view was not found. */
    public boolean act(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#"))
            return true;
        out.println(">>> " + line);
        String[] p = line.split("\\s+", 3);
        String rest = line.substring(p[0].length()).trim();
        boolean ok;
        switch (p[0]) {
            case "tap": ok = tap(rest); break;
            case "type": ok = p.length == 3 && type(p[1], p[2]); break;
            case "pick": ok = p.length == 3 && pick(p[1], Integer.parseInt(p[2].trim())); break;
            case "back": ok = back(); break;
            case "wait": run(Double.parseDouble(rest)); return true;
            case "show": pump(); show(); return true;
            default: out.println("!!! unknown action: " + line); return false;
        }
        if (!ok) {
            out.println("!!! not found on " + topName() + ": " + line);
            return false;
        }
        run(settleSeconds);
        return true;
    }
}
