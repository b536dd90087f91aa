/*
 * Runs the whole app under Robolectric, standing in for the phone's system and for the user. The
 * constructor bonds Bluetooth devices and starts the key store providers and servers, and launch
 * starts MainActivity. pump loops the main looper, turns activities the app started into Entries
 * on a back stack, and removes finished ones with their results delivered. runUntil adds real time
 * and looper time in 25 ms ticks. screen walks the top window and its dialogs into text; find,
 * tap, type, pick, date and back act on views by id name or text, and act parses one-line scripted
 * actions onto these calls.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.veldenia.mpos.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.settings.AppSettings;
import pinpad.device.SimulatedPinpad;
import platform.PlatformProviders;
import tms.TmsServer;
import bank.BankHost;

/**
 * The app under Robolectric as on a phone: Bluetooth on, stand-in pinpads bonded, a back stack that
 * starts what the app starts and hands results back, looper and clock running, screens printed,
 * user actions (tap, type, pick, date, back, wait, show). Taps on links want real text layout:
 * {@code @GraphicsMode(NATIVE)} on the test class, as Start has.
 */
public class AppHost {

    /**
     * The step of one runUntil round: 25 ms of real sleep, then 25 ms of looper time.
     */
    public static final long TICK_MS = 25;

    /**
     * One activity on the back stack. Its controller drives the lifecycle calls, and caller and
     * request route its result on finish (request -1 means none). The two flags record the
     * lifecycle state the host last put it in, so that pause and stop are not repeated.
     */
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
            // Read from the activity's theme. A translucent entry keeps the one below from being
            // stopped and lets that activity's dialogs count as seen.
            translucent = activity.getTheme().obtainStyledAttributes(
                    new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false);
        }

        String name() {
            return activity.getClass().getSimpleName();
        }
    }

    public final List<Entry> stack = new ArrayList<>();
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent outside itself (dialer, browser), in order. */
    public final List<Intent> outside = new ArrayList<>();
    public PrintStream out = System.out;
    /**
     * Seconds that act waits after each successful action, taken from property settle, with 0.5 as
     * the default.
     */
    public double settleSeconds = Double.parseDouble(System.getProperty("settle", "0.5"));
    /**
     * The last screen printed, so that printChanges prints only when the screen changes.
     */
    private String lastScreen = "";
    /**
     * The number of toasts already printed.
     */
    private int toasts;

    /** Bluetooth on, {@code count} pinpads bonded, the permissions of property {@code grant} given. */
    public AppHost(int count) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String serial = System.getProperty("pinpad.serial", SimulatedPinpad.DEFAULT_SERIAL);
        // A nine-digit serial is the base for the bonded names, and each further pinpad takes the
        // next number. For 210000001 and a count of 2 the names are PP0210000001 and PP0210000002.
        // Any other value falls back to base 210000001.
        long base = serial.matches("\\d{9}") ? Long.parseLong(serial) : 210000001L;
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            // One hex address per pinpad, from 00:11:22:33:44:01 upward.
            BluetoothDevice d = adapter.getRemoteDevice(String.format("00:11:22:33:44:%02X", i + 1));
            shadowOf(d).setName("PP0" + String.format("%09d", base + i));
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
            bonded.add(d);
        }
        if ("on".equals(System.getProperty("taximeter")))
            bonded.add((taximeter = new Taximeter(adapter)).device);
        shadowOf(adapter).setBondedDevices(bonded);
        outsideApps();
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty())
            shadowOf(app).grantPermissions(grant.split(","));
        // Started last, after Bluetooth and permissions: these are the providers and servers that
        // launch then points the app at.
        standIns();
    }

    public AppHost() {
        // The pinpad count comes from property pinpads, with 1 as the default.
        this(Integer.getInteger("pinpads", 1));
    }

    /** Starts the launcher activity and runs the app until it is quiet. */
    public AppHost launch() {
        Intent intent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        out.println("--- start MainActivity");
        // The launcher entry has no caller and request -1, so its finish hands back no result.
        stack.add(new Entry(Robolectric.buildActivity(MainActivity.class, intent).setup(), null, -1));
        // Runs after setup, so it reads MainActivity's port from resources before overwriting it,
        // and before pump lets later screens use the port.
        pointAtStandIns();
        pump();
        return this;
    }

    // ---- outside actions: another app's broadcasts, the taximeter -------------------------------

    /** The taximeter (SERIAL) with property {@code taximeter=on}, else null. */
    public Taximeter taximeter;
    private int broadcasts;
    /**
     * Counts of the broadcasts and pinpad texts already printed. The pinpad's list belongs to a
     * singleton that outlives one host, so printing starts after whatever was shown before this
     * host.
     */
    private int pinpadShown = SimulatedPinpad.getInstance().getShownTexts().size();

    /** Another app listens for the result broadcast; {@code battery.exempt=true}: the app is exempt from battery optimisation. */
    private void outsideApps() {
        android.content.ComponentName other = new android.content.ComponentName("com.example.cashdesk", "com.example.cashdesk.ResultReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(other, new android.content.IntentFilter("com.veldenia.mpos.action.ResultOperation"));
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), Boolean.getBoolean("battery.exempt"));
    }

    /** {@code <action> <extra=value>...}: another app's broadcast (true / false go as booleans). */
    public boolean broadcast(String args) {
        // The first word is the action. Each further word is split at its first =, so y=a=b gives
        // y the string a=b, and a value of exactly true or false goes in as a boolean.
        String[] p = args.trim().split("\\s+");
        Intent intent = new Intent(p[0]);
        for (int i = 1; i < p.length; i++) {
            String[] kv = p[i].split("=", 2);
            if (kv[1].matches("true|false"))
                intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else
                intent.putExtra(kv[0], kv[1]);
        }
        app.sendBroadcast(intent);
        broadcasts++;
        return true;
    }

    /** Broadcasts the app sent, the taximeter's bytes from the app, the pinpad's new display text. */
    private void printOutside() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Prints only broadcasts past the last printed index and moves the index on, so each
        // broadcast is printed once.
        for (; broadcasts < sent.size(); broadcasts++)
            out.println("--- broadcast from the app: " + sent.get(broadcasts).getAction() + " to "
                    + sent.get(broadcasts).getComponent() + " " + sent.get(broadcasts).getExtras());
        try {
            String got = taximeter == null ? "" : taximeter.received();
            if (!got.isEmpty())
                out.print(got.replaceAll("(?m)^", "--- taximeter got: "));
        } catch (java.io.IOException e) {
            out.println("--- taximeter link: " + e);
        }
        List<String> shown = SimulatedPinpad.getInstance().getShownTexts();
        for (; pinpadShown < shown.size(); pinpadShown++)
            out.println("--- pinpad shows: " + shown.get(pinpadShown).replace("\n", "\\n"));
    }

    // ---- the platform's key store providers and the TMS stand-in -------------------------------

    /** The TMS stand-in the app downloads from; null with property {@code tms=off} (host unreachable). */
    public TmsServer tms;
    /** The bank host stand-in at the configuration's address; null with property {@code bank=off}. */
    public BankHost bank;

    /** Registers the platform's "AndroidKeyStore" / "AndroidOpenSSL" stand-ins and starts the TMS. */
    private void standIns() {
        PlatformProviders.install();
        try {
            // With tms=off or bank=off the field stays null, so the app finds no server there.
            if (!"off".equals(System.getProperty("tms", "on")))
                tms = TmsServer.get();
            if (!"off".equals(System.getProperty("bank", "on")))
                bank = BankHost.startDefault();
        } catch (java.io.IOException e) {
            // A failure to start either server ends the constructor with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The TMS port MainActivity took from its resources, before the host pointed it at the stand-in. */
    public int resourcePort;

    /** Points the app at the TMS stand-in's port, after MainActivity set the one of its resources. */
    private void pointAtStandIns() {
        // Saved before the overwrite so that tests can compare it with the port in resources.
        resourcePort = AppSettings.getInstance().secondaryPort;
        // With tms off, the app keeps the port from its resources.
        if (tms != null)
            AppSettings.getInstance().secondaryPort = tms.getPort();
    }

    public Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : topEntry().activity;
    }

    public String topName() {
        return stack.isEmpty() ? "(none)" : topEntry().name();
    }

    /** Runs the main looper, starts what was started, closes what finished, until nothing moves. */
    public void pump() {
        // At most 100 rounds. Each round idles the looper, starts the activities queued since the
        // last round, and closes finishing ones; the loop stops at the first round that neither
        // starts nor finishes anything.
        for (int guard = 0; guard < 100; guard++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean moved = takeStarts();
            if (!(takeFinishes() | moved))
                break;
        }
        // Printed once after the loop, so the screens passed through during the loop are not
        // printed here.
        printChanges();
    }

    /** Prints a new toast, and the screen when it differs from the one printed last. */
    public void printChanges() {
        printOutside();
        // A change in ShadowToast's count means a new toast since the last print; only the latest
        // text is printed, even if several toasts came.
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        }
        String s = screen();
        if (!s.equals(lastScreen))
            out.print(lastScreen = s);
    }

    /** Lets {@code seconds} pass (real threads run, the looper clock moves along). */
    public void run(double seconds) {
        runUntil(null, seconds);
    }

    /** Runs until an activity named {@code simpleName} is on top (true) or the time is over. */
    public boolean runUntil(String simpleName, double seconds) {
        // Real time bounds the loop. Each round pumps, sleeps TICK_MS, moves the looper clock on
        // by TICK_MS and pumps again, so both delayed posts and background threads make progress.
        // With a null name the loop runs until the deadline or until the stack empties, and
        // returns false in both cases.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!topName().equals(simpleName)) {
            // An empty stack ends the wait early, since no activity can appear any more.
            if (System.nanoTime() > end || stack.isEmpty())
                return false;
            pump();
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on with the wait.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            pump();
        }
        return true;
    }

    private boolean takeStarts() {
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult r;
        // Drains Robolectric's for-result queue, and takes each start off the plain started list
        // as well so that the two lists stay in step.
        while ((r = shadowOf(app).getNextStartedActivityForResult()) != null) {
            started.add(r);
            shadowOf(app).getNextStartedActivity(); // the same start, in Robolectric's other list
        }
        // Reversed because the queue hands the newest start first. After the reversal they start
        // oldest first, all with the current top as caller.
        Collections.reverse(started); // handed back newest first
        Entry caller = topEntry();
        for (ShadowActivity.IntentForResult s : started)
            start(s.intent, s.requestCode, caller);
        return !started.isEmpty();
    }

    private void start(Intent intent, int request, Entry caller) {
        ComponentName cn = intent.getComponent();
        // An implicit intent is resolved, and it is kept inside the app only when the resolved
        // activity belongs to this package.
        ResolveInfo ri = cn != null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName))
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        Class<? extends Activity> cls = null;
        int mode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            // A null component, a class that fails to load, or an activity missing from the
            // manifest leaves cls or mode at its default. A null cls sends the intent outside the
            // app.
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
            mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
        } catch (Exception e) {
            // outside the app, or not in the manifest
        }
        String from = caller == null ? "app" : caller.name();
        if (cls == null) {
            outside.add(intent);
            out.println("--- outside intent from " + from + ": " + intent.getAction() + " " + intent.getData()
                    + (request >= 0 ? " (request " + request + ", answered RESULT_CANCELED)" : ""));
            // An outside start made for a result answers RESULT_CANCELED to the caller at once.
            if (request >= 0 && caller != null)
                shadowOf(caller.activity).callOnActivityResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        int flags = intent.getFlags();
        // Single top holds when the intent flag or the manifest's launch mode asks for it.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP;
        int at = -1;
        // Searches from the top down for the nearest entry of the same class.
        for (int i = stack.size() - 1; i >= 0 && at < 0; i--)
            if (stack.get(i).activity.getClass() == cls)
                at = i;
        // CLEAR_TOP, or a launch mode of LAUNCH_SINGLE_TASK or higher, finishes every entry above
        // the one found. If the found entry is neither single top nor single task it is finished
        // too and a new one is started below. If it survives, it gets the intent and comes to the
        // front.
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
            // The found entry is gone, so the intent is handled as a fresh start.
            at = -1;
        } else if (at >= 0 && at == stack.size() - 1 && singleTop) {
            toFront(stack.get(at), intent);
            return;
        }
        Entry below = topEntry();
        pause(below);
        Entry e;
        // REORDER_TO_FRONT moves the existing entry to the top instead of creating another one.
        if (at >= 0 && (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            stack.add(e = stack.remove(at));
            toFront(e, intent);
        } else {
            out.println("--- start " + cls.getSimpleName() + " from " + from + (request >= 0 ? " (request " + request + ")" : ""));
            stack.add(e = new Entry(Robolectric.buildActivity(cls, intent).setup(), caller, request));
            printChanges();
        }
        // The entry below is stopped only when the new top is opaque; a translucent top leaves it
        // started but paused.
        if (below != null && below != e && !e.translucent && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /**
     * Pauses only a resumed entry, so a second call does nothing.
     */
    private void pause(Entry e) {
        if (e != null && e.resumed)
            e.controller.pause();
        if (e != null)
            e.resumed = false;
    }

    /** Hands a new intent to an activity now on top and resumes it. */
    private void toFront(Entry e, Intent intent) {
        out.println("--- to front " + e.name() + " (new intent)");
        pause(e);
        e.controller.newIntent(intent);
        // A stopped entry is restarted before it resumes; a finishing one is not resumed and is
        // left for takeFinishes.
        if (e.stopped)
            e.controller.restart();
        e.stopped = false;
        if (!e.activity.isFinishing()) {
            e.controller.resume();
            e.resumed = true;
        }
    }

    private boolean takeFinishes() {
        boolean moved = false;
        for (;;) {
            int at = -1;
            // Each round takes the highest finishing entry, and rounds repeat until no entry is
            // finishing.
            for (int i = stack.size() - 1; i >= 0 && at < 0; i--)
                if (stack.get(i).activity.isFinishing())
                    at = i;
            if (at < 0)
                return moved;
            moved = true;
            Entry e = stack.remove(at);
            pause(e);
            // The next entry counts only when the removed one was the top; removing an entry below
            // the top leaves the top as it is.
            Entry next = at == stack.size() ? topEntry() : null;
            if (next != null && next.stopped)
                next.controller.restart();
            if (next != null)
                next.stopped = false;
            ShadowActivity se = shadowOf(e.activity);
            // The result goes back only when a request was given and the caller is still on the
            // stack.
            if (e.request >= 0 && e.caller != null && stack.contains(e.caller)) {
                out.println("--- " + e.name() + " finished: result " + se.getResultCode() + " to "
                        + e.caller.name() + " (request " + e.request + ")");
                shadowOf(e.caller.activity).callOnActivityResult(e.request, se.getResultCode(), se.getResultIntent());
            } else {
                out.println("--- " + e.name() + " finished");
            }
            // Resumes the new top after its result has been delivered, the platform's order of
            // onActivityResult before onResume, unless that entry is itself finishing.
            if (next != null && !next.resumed && !next.activity.isFinishing() && next == topEntry()) {
                next.controller.resume();
                next.resumed = true;
            }
            if (!e.stopped)
                e.controller.stop();
            try { // onDestroy stops method tracing: ART only logs when none runs, Robolectric throws
                Debug.startMethodTracing(new File(System.getProperty("java.io.tmpdir"), "apphost").getPath());
            } catch (RuntimeException already) {
                // a trace is running
            }
            e.controller.destroy();
        }
    }

    /** Dialogs showing over the activities seen now (the top one, and those under translucent ones). */
    public List<Dialog> dialogs() {
        List<Activity> seen = new ArrayList<>();
        // Walks down from the top, adding each activity while the one above it is translucent; the
        // top activity is always added.
        for (int i = stack.size() - 1; i >= 0 && (seen.isEmpty() || stack.get(i + 1).translucent); i--)
            seen.add(stack.get(i).activity);
        List<Dialog> d = new ArrayList<>();
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            Context c = dlg.getContext();
            // Unwraps ContextWrapper layers to reach the activity that owns the dialog.
            while (c instanceof ContextWrapper && !(c instanceof Activity))
                c = ((ContextWrapper) c).getBaseContext();
            if (dlg.isShowing() && seen.contains(c) && !d.contains(dlg))
                d.add(0, dlg);
        }
        return d;
    }

    public String screen() {
        if (stack.isEmpty())
            return "=== SCREEN (none: the app has finished) ===\n";
        StringBuilder sb = new StringBuilder("=== SCREEN " + topName() + " ===\n");
        // The top window comes first, then each dialog indented one level further.
        walk(top().getWindow().getDecorView(), sb, "  ");
        for (Dialog d : dialogs()) {
            sb.append("  --- dialog ---\n");
            walk(d.getWindow().getDecorView(), sb, "    ");
        }
        return sb.toString();
    }

    public void show() {
        out.print(lastScreen = screen());
    }

    private String idName(View v) {
        try {
            // A view without an id, or whose id has no entry name, gives null and is printed
            // without a tag.
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String spanText(Spanned sp, ClickableSpan cs) {
        return sp.subSequence(sp.getSpanStart(cs), sp.getSpanEnd(cs)).toString().trim();
    }

    private void walk(View v, StringBuilder sb, String ind) {
        // Invisible and gone views are left out together with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = idName(v);
        String tag = id == null ? "" : "[" + id + "] ";
        // Lists are printed as row texts taken from their adapter rather than from child views, so
        // rows scrolled off screen still show.
        if (v instanceof AdapterView) {
            Adapter ad = ((AdapterView<?>) v).getAdapter();
            sb.append(ind).append("list ").append(tag).append(ad == null ? 0 : ad.getCount()).append(" rows\n");
            for (int i = 0; ad != null && i < ad.getCount(); i++)
                sb.append(ind).append("  ").append(i).append(": ").append(rowText((AdapterView<?>) v, i)).append('\n');
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = String.valueOf(t.getText());
            // CompoundButton is tested before Button because check boxes are Buttons too.
            String kind = v instanceof EditText ? "edit" : v instanceof CompoundButton
                    ? (((CompoundButton) v).isChecked() ? "check [x]" : "check [ ]") : v instanceof Button ? "button" : "text";
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null)
                text = "(hint: " + t.getHint() + ")";
            // Empty text views are skipped, but an edit box is always printed.
            if (!text.isEmpty() || v instanceof EditText)
                sb.append(ind).append(kind).append(' ').append(tag).append(text.replace("\n", "\\n")).append('\n');
            if (t.getText() instanceof Spanned)
                for (ClickableSpan cs : ((Spanned) t.getText()).getSpans(0, t.length(), ClickableSpan.class))
                    sb.append(ind).append("  link: ").append(spanText((Spanned) t.getText(), cs)).append('\n');
        } else if (id != null && v.hasOnClickListeners()) {
            // Views with an id and a click listener but no text are printed as tappable.
            sb.append(ind).append("tappable ").append(tag).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                walk(((ViewGroup) v).getChildAt(i), sb, ind);
    }

    /**
     * Builds a fresh row view from the adapter and joins its non-empty texts with |; a row with no
     * text falls back to the item's toString.
     */
    private String rowText(AdapterView<?> list, int row) {
        List<View> views = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        collect(list.getAdapter().getView(row, null, list), views);
        for (View v : views)
            if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                texts.add(((TextView) v).getText().toString());
        return texts.isEmpty() ? String.valueOf(list.getAdapter().getItem(row)) : String.join(" | ", texts);
    }

    /** The view with this id entry name or (when {@code byText}) text in the newest dialog (modal), else the screen. */
    public View find(String key, boolean byText) {
        // When any dialog shows, only the front dialog is searched, otherwise the top window. An
        // id name match wins; with byText there follow an exact text match ignoring case, then a
        // contained match, each over the views in tree order.
        List<Dialog> d = dialogs();
        List<View> all = new ArrayList<>();
        if (top() != null)
            collect(d.isEmpty() ? top().getWindow().getDecorView() : d.get(0).getWindow().getDecorView(), all);
        for (View v : all)
            if (key.equals(idName(v)))
                return v;
        for (int pass = 0; byText && pass < 2; pass++)
            for (View v : all)
                if (v instanceof TextView) {
                    String t = ((TextView) v).getText().toString().trim();
                    if (pass == 0 ? t.equalsIgnoreCase(key) : t.toLowerCase().contains(key.toLowerCase()))
                        return v;
                }
        return null;
    }

    private void collect(View v, List<View> all) {
        if (v.getVisibility() == View.VISIBLE)
            all.add(v);
        // Does not descend into AdapterViews, so list rows are never searched; pick goes through
        // the adapter instead.
        if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), all);
    }

    /** Taps a view by id name or text; a link (clickable span) by its text. */
    public boolean tap(String key) {
        View v = find(key, true);
        if (v == null)
            return false;
        // For text holding links, a link whose text contains the key is touched. A text view with
        // no click listener and exactly one link uses that link whatever the key.
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned sp = (Spanned) ((TextView) v).getText();
            ClickableSpan[] spans = sp.getSpans(0, sp.length(), ClickableSpan.class);
            for (ClickableSpan cs : spans)
                if (spanText(sp, cs).toLowerCase().contains(key.toLowerCase()) || (!v.hasOnClickListeners() && spans.length == 1)) {
                    touch((TextView) v, sp, cs);
                    return true;
                }
        }
        // Anything else is clicked, and the tap counts as done even when performClick returns
        // false.
        v.performClick(); // false when no click listener, e.g. a check box
        return true;
    }

    /** A finger on the span's text (found through the layout the movement method reads), else a click. */
    private void touch(TextView t, Spanned sp, ClickableSpan span) {
        Layout l = t.getLayout();
        for (int line = 0; l != null && line < l.getLineCount(); line++) {
            float first = -1, last = -1;
            // Scans each line pixel by pixel for x positions whose offset lies strictly inside the
            // span. It touches the middle of the first line that has any, shifted into view
            // coordinates by padding and scroll.
            for (float x = l.getLineLeft(line); x <= l.getLineRight(line); x++) {
                int off = l.getOffsetForHorizontal(line, x);
                if (off > sp.getSpanStart(span) && off < sp.getSpanEnd(span))
                    last = first < 0 ? (first = x) : x;
            }
            if (first < 0)
                continue;
            float x = (first + last) / 2 + t.getTotalPaddingLeft() - t.getScrollX();
            float y = (l.getLineTop(line) + l.getLineBottom(line)) / 2f + t.getTotalPaddingTop() - t.getScrollY();
            long now = SystemClock.uptimeMillis();
            t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            t.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        // With no layout, or no line hitting the span, the span's onClick is called directly.
        span.onClick(t);
    }

    public boolean type(String id, String text) {
        // Finds by id name only, so type never matches by visible text.
        View v = find(id, false);
        if (v instanceof TextView)
            ((TextView) v).setText(text);
        return v instanceof TextView;
    }

    public boolean pick(String id, int row) {
        View v = find(id, false);
        Adapter ad = v instanceof AdapterView ? ((AdapterView<?>) v).getAdapter() : null;
        if (ad == null || row < 0 || row >= ad.getCount())
            return false;
        AdapterView<?> list = (AdapterView<?>) v;
        // Uses the child on screen when the row is visible, otherwise a row view built by the
        // adapter.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        list.performItemClick(child != null ? child : ad.getView(row, null, list), row, ad.getItemId(row));
        return true;
    }

    /** Taps the view, sets the date picker it opens to {@code dd.MM.yyyy} and presses its OK. */
    public boolean date(String id, String date) {
        View v = find(id, false);
        if (v == null || !date.matches("\\d{2}\\.\\d{2}\\.\\d{4}"))
            return false;
        v.performClick();
        pump();
        List<Dialog> d = dialogs();
        if (d.isEmpty() || !(d.get(0) instanceof DatePickerDialog))
            return false;
        DatePickerDialog picker = (DatePickerDialog) d.get(0);
        // The dd.MM.yyyy date is cut by position and the month made zero-based, so 05.03.2024 sets
        // year 2024, month 2, day 5.
        picker.updateDate(Integer.parseInt(date.substring(6)), Integer.parseInt(date.substring(3, 5)) - 1,
                Integer.parseInt(date.substring(0, 2)));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return true;
    }

    /** Back goes to the newest dialog when one shows, else to the top activity. */
    public boolean back() {
        List<Dialog> d = dialogs();
        if (!d.isEmpty())
            d.get(0).onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        // True while any activity remains after the back press.
        return top() != null;
    }

    /** Runs action lines for a test: one whose view is not found fails it. */
    public void step(String... lines) {
        for (String line : lines)
            if (!act(line))
                throw new AssertionError("not found on " + topName() + ": " + line + "\n" + screen());
    }

    /** Runs action lines for a test, which must show a new toast: its text. */
    public String toastOf(String... lines) {
        // Compares the toast count before and after, so a toast with the same text as the last one
        // still counts as new.
        int shown = ShadowToast.shownToastCount();
        step(lines);
        if (ShadowToast.shownToastCount() == shown)
            throw new AssertionError("no new toast after " + String.join(", ", lines) + " on\n" + screen());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs one action line; false when its view was not found. */
    public boolean act(String line) {
        line = line.trim();
        // Blank lines and lines starting with # count as done.
        if (line.isEmpty() || line.startsWith("#"))
            return true;
        out.println(">>> " + line);
        // At most three parts: the action, a first word, and the rest left unsplit, so type can
        // enter text that holds spaces.
        String[] p = line.split("\\s+", 3);
        String rest = line.substring(p[0].length()).trim();
        boolean ok;
        switch (p[0]) {
            case "tap": ok = tap(rest); break;
            // type with no text clears the field, while pick and date need an id and exactly one
            // more argument.
            case "type": ok = p.length > 1 && type(p[1], p.length == 3 ? p[2] : ""); break;
            case "pick": ok = p.length == 3 && pick(p[1], Integer.parseInt(p[2].trim())); break;
            case "date": ok = p.length == 3 && date(p[1], p[2].trim()); break;
            case "back": ok = back(); break;
            // wait, show and start always succeed and skip the settle wait.
            case "wait": run(Double.parseDouble(rest)); return true;
            case "show": pump(); show(); return true;
            case "start": launch(); return true;
            case "broadcast": ok = broadcast(rest); break;
            case "taximeter":
                try {
                    out.println("--- taximeter sent: " + taximeter.send(rest));
                } catch (Exception e) {
                    out.println("!!! taximeter: " + e);
                    return false;
                }
                ok = true;
                break;
            default: out.println("!!! unknown action: " + line); return false;
        }
        if (!ok)
            out.println("!!! not found on " + topName() + (dialogs().isEmpty() ? "" : "'s dialog") + ": " + line);
        else
            run(settleSeconds);
        return ok;
    }
}
