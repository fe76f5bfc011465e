/*
 * Drives an app under Robolectric the way a phone would. launch builds the first activity, and
 * settle keeps running the main looper and calling follow until nothing has changed for 300 ms. In
 * that loop the activities, services and intent-sender pages the app starts are built, and the
 * activities are pushed onto a stack of pages. A finishing page is popped, its result goes to the
 * page that started it, and the page beneath is restarted and resumed. Actions such as tap, type,
 * row, button, back, grant and deny each end with settle, while find and describe read the showing
 * dialog and the top activity.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.vending.billing.BillingStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's part of running the app under Robolectric, its host: launches an activity as the
 * launcher does, follows every activity and service the app starts (and the pages that intent
 * senders open), hands results of finished activities back to their starters, answers permission
 * requests, keeps external storage mounted and hands over the Google Play billing binding. Used by
 * the start (Main) and by tests.
 */
public class Device {
    /**
     * This is the action an in-app billing client binds with; the constructor routes this intent
     * to the binder it is given.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Pages are kept in start order, and the last one is the top activity.
     */
    private final List<Page> stack = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Holds the data URI, or else the intent string, of each start that did not resolve to a class
     * in the app.
     */
    private final List<String> outside = new ArrayList<>();
    /**
     * These hold the last permission request answered and the last intent-sender request pushed.
     * The shadow keeps returning the same request object, so keeping it here stops the request
     * being handled twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.IntentSenderRequest sent;
    /**
     * Incremented before each startCommand, so start ids begin at 1.
     */
    private int startId;
    /**
     * Holds the toast count seen at the last describe, so describe reports each toast once.
     */
    private int toastsSeen;

    /**
     * One activity on the stack, together with the page that started it and the request code it
     * was started with; a request code of -1 means no result is expected.
     */
    private static class Page {
        final ActivityController<? extends Activity> controller;
        final Page starter;
        final int requestCode;

        Page(ActivityController<? extends Activity> controller, Page starter, int requestCode) {
            this.controller = controller;
            this.starter = starter;
            this.requestCode = requestCode;
        }
    }

    public Device() {
        this(new BillingStandIn());
    }

    /** @param billing what binds for Google Play's billing intent (tests may hand over their own). */
    public Device(IBinder billing) {
        // External storage reports mounted for the whole run. A bindService with the billing
        // intent aimed at the com.android.vending package receives the given binder under a
        // component in that package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", BillingStandIn.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, billing);
    }

    public Activity launch(Class<? extends Activity> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, activity);
        // setup takes the activity from create through resume. A launched page has no starter and
        // request code -1, so its result goes nowhere.
        stack.add(new Page(Robolectric.buildActivity(activity, intent).setup(), null, -1));
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and lets the app's background work finish until nothing changes for a while. */
    public void settle() {
        // Settling ends after 300 ms without change, or after 15 s in all, so an app that keeps
        // working cannot hold the caller forever. Any new start, finish or busy background thread
        // resets the quiet timer.
        long end = System.currentTimeMillis() + 15000;
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 300) {
            ShadowLooper.idleMainLooper();
            if (follow() || busy()) {
                quiet = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt restores the interrupt flag and stops settling at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Whether a thread other than this one is running the app's code (not merely sleeping in it). */
    private static boolean busy() {
        // The current thread and threads with an empty stack are ignored. A thread whose innermost
        // call is sleep counts as idle even when app code lies below it.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = entry.getValue();
            if (entry.getKey() == Thread.currentThread() || frames.length == 0
                    || frames[0].getMethodName().equals("sleep")) {
                continue;
            }
            for (StackTraceElement frame : frames) {
                // A thread counts as busy when any frame on its stack belongs to one of the app's
                // own packages.
                if (frame.getClassName().matches("(com\\.belvifen|com\\.elmerio|com\\.extra|org\\.cocos2dx\\.lua)\\..*")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the app's clock (and the real one) move on by the given time. */
    public void waitSeconds(double seconds) {
        long ms = (long) (seconds * 1000);
        // Time advances in 100 ms steps, with new starts followed after each step, so work timed
        // within the wait runs in order. For example, 1.25 s gives 13 steps and ends up advancing
        // 1.3 s.
        for (long step = 0; step < ms; step += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            follow();
        }
        settle();
    }

    private boolean follow() {
        boolean changed = false;
        ShadowApplication shadowApp = shadowOf(app);
        Activity top = top();
        if (top != null) {
            // Each intent-sender request object is handled once: its pending intent's saved
            // intent, filled in, is pushed with the request's code.
            ShadowActivity.IntentSenderRequest request = shadowOf(top).getLastIntentSenderRequest();
            if (request != null && request != sent) {
                sent = request;
                Intent saved = saved(request);
                Intent plain = shadowApp.peekNextStartedActivity();
                // If the same intent also shows up as a plain start, it is taken off that queue so
                // the page is not built twice.
                if (plain != null && plain.filterEquals(saved)) {
                    shadowApp.getNextStartedActivity(); // sending the request started it plainly too
                }
                push(saved, request.requestCode);
                changed = true;
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            changed = true;
            start(intent);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            changed = true;
            startService(intent);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // A copy is iterated because matching services are removed from the list; every
            // running controller of the stopped class is destroyed.
            for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    services.remove(service);
                    service.destroy();
                }
            }
        }
        // Walking from the top down lets finish remove entries without shifting the ones still to
        // be checked, and it finishes pages in reverse start order.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                finish(stack.get(i));
                changed = true;
            }
        }
        return changed;
    }

    private static Intent saved(ShadowActivity.IntentSenderRequest request) {
        // The saved intent is copied so that fillIn does not change the one the pending intent
        // holds. With flags 0, fillIn only sets fields the saved intent leaves empty.
        Intent saved = new Intent(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
        if (request.fillInIntent != null) {
            saved.fillIn(request.fillInIntent, 0);
        }
        return saved;
    }

    private void start(Intent intent) {
        Activity top = top();
        int requestCode = -1;
        ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
        // A start made for a result is matched by filterEquals, which compares action, data, type,
        // class and categories but not extras. Its request code is then taken off the shadow's
        // queue.
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
        }
        ShadowActivity.IntentSenderRequest request = top == null ? null : shadowOf(top).getLastIntentSenderRequest();
        // A plain start that matches a pending intent-sender request is treated as that request,
        // so follow skips it later and the result returns under the request's code.
        if (request != null && request != sent && intent.filterEquals(saved(request))) {
            sent = request; // the request was sent while another page was being set up
            requestCode = request.requestCode;
        }
        push(intent, requestCode);
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        Class<? extends Activity> type = null;
        if (intent.getComponent() != null) {
            try {
                type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the device's own permission page: answered by grant() / deny()
        }
        if (type == null) {
            // Intents with no resolvable class, such as web links or other apps, are recorded by
            // their data URI when they have one, otherwise by their string form.
            outside.add(intent.getData() != null ? intent.getData().toString() : intent.toString());
            System.out.println("outside the app: " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
            return;
        }
        Page starter = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (starter != null) {
            // The starter is paused before the new page is set up and stopped afterwards, the
            // order Android uses. A starter that finished in the meantime is not stopped here,
            // because follow will finish it.
            starter.controller.pause();
        }
        Page page = new Page(Robolectric.buildActivity(type, intent), starter, requestCode);
        stack.add(page);
        page.controller.setup();
        if (starter != null && !starter.controller.get().isFinishing()) {
            starter.controller.stop();
        }
    }

    private void finish(Page page) {
        // Only a page that was on top needs pausing and its successor resuming; a page finishing
        // beneath another is just removed and destroyed.
        boolean wasTop = page == stack.get(stack.size() - 1);
        stack.remove(page);
        Activity activity = page.controller.get();
        // Result code and data are read before the activity is paused and destroyed.
        int resultCode = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        if (wasTop) {
            page.controller.pause();
        }
        Page next = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (wasTop && next != null && !next.controller.get().isFinishing()) {
            next.controller.restart();
        }
        // The result reaches the starter only when a request code was given and the starter is
        // still on the stack. It is delivered between the starter's restart and resume.
        if (page.starter != null && page.requestCode >= 0 && stack.contains(page.starter)) {
            shadowOf(page.starter.controller.get()).callOnActivityResult(page.requestCode, resultCode, data);
        }
        if (wasTop && next != null && !next.controller.get().isFinishing()) {
            next.controller.resume();
        }
        page.controller.stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return; // a binding (Robolectric lists bindService intents too), handed over in the constructor
        }
        // Starting a running service again only sends another start command to the existing
        // instance; the service is not created a second time.
        for (ServiceController<? extends Service> service : services) {
            if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, ++startId);
                return;
            }
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
            services.add(service);
            service.startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            // A service class from outside the app is only logged and is not added to outside().
            System.out.println("outside the app: " + intent);
        }
    }

    /** Finds a view of the showing dialog or the top activity by id name, tag or text. */
    public View find(String name) {
        Dialog dialog = dialog();
        // The showing dialog is searched before the top activity, so a name present in both
        // resolves to the dialog's view.
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), name);
        if (found == null && top() != null) {
            found = find(top().getWindow().getDecorView(), name);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + name + " on " + describe());
        }
        return found;
    }

    private View find(View view, String name) {
        // Views that are not visible, and everything under them, are skipped. The search is
        // depth-first and returns the first match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (name.equals(idName(view)) || name.equals(view.getTag())
                || (view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            // An id with no resource entry throws here and counts as having no name.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void tap(String name) {
        View view = find(name);
        // If the view has no click listener, performClick returns false and the click goes to its
        // parent, such as a label inside a clickable row.
        if (!view.performClick() && view.getParent() instanceof View) {
            ((View) view.getParent()).performClick();
        }
        settle();
    }

    public void type(String name, String text) {
        ((TextView) find(name)).setText(text);
        settle();
    }

    public void row(String name, int position) {
        AdapterView<?> list = (AdapterView<?>) find(name);
        // An adapter view keeps children only for visible rows, so the child index is the position
        // minus the first visible position; for example, position 7 with first visible 5 clicks
        // child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    /** The showing dialog, if any. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public void button(boolean positive) {
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("no dialog is showing");
        }
        int which = positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
        try {
            ((View) dialog.getClass().getMethod("getButton", int.class).invoke(dialog, which)).performClick();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the dialog has no " + (positive ? "positive" : "negative") + " button");
        }
        settle();
    }

    public void grant() {
        answer(true);
    }

    public void deny() {
        answer(false);
    }

    private void answer(boolean granted) {
        Activity activity = top();
        // Each permission request is answered once; a second call on the same request object is
        // refused.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("no permission request is pending");
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            // Granting also records the permissions in the application, so later permission checks
            // pass; a denial only changes the result array.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            // Back goes to the showing dialog when there is one, otherwise to the top activity.
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Intents the app sent outside itself (web pages, other apps). */
    public List<String> outside() {
        return outside;
    }

    /** The top activity, its visible texts by id, a toast shown since the last call and a showing dialog's texts. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        out.append("screen: ").append(top == null ? "(none)" : top.getClass().getName()).append('\n');
        if (top != null) {
            texts(top.getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), out, "  ");
        }
        // Counts are compared rather than texts, so a repeated toast with the same text is
        // reported again.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(toast()).append('\n');
        }
        return out.toString();
    }

    private void texts(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        // A string tag serves as the label when the view has no id name.
        if (id == null && view.getTag() instanceof String) {
            id = (String) view.getTag();
        }
        // A text view is listed when it has a label or some text. Any other view is listed only
        // when it has a label that is not an Android framework id and is a leaf, list, animator or
        // web view, so ordinary layouts add no lines.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (id != null || text.length() > 0) {
                out.append(indent).append(id == null ? "-" : id).append(": ").append(text).append('\n');
            }
        } else if (id != null && (view.getId() == View.NO_ID
                || !"android".equals(view.getResources().getResourcePackageName(view.getId())))
                && (!(view instanceof ViewGroup) || view instanceof AdapterView || view instanceof ViewAnimator
                        || view instanceof WebView)) {
            out.append(indent).append(id).append(" (").append(view.getClass().getSimpleName()).append(")");
            if (view instanceof WebView) {
                // A web view also shows the last URL it loaded.
                out.append(' ').append(shadowOf((WebView) view).getLastLoadedUrl());
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the listing is flat and in tree order.
                texts(group.getChildAt(i), out, indent);
            }
        }
    }
}
