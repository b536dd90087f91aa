/*
 * Shows a non-cancelable progress dialog over this screen while the task in TaskHolder.current
 * runs on a new thread. onCreate derives three panel heights from the dialog layout, links the
 * task and an ActivityBridge in ProgressUi to this activity, and starts the thread.
 * setProgressText, showDetails, clearDetails and setCancelVisible switch the panel between
 * collapsed, details and full states. perform, set as the task's action, either finishes at once
 * or, in the full state, waits for a tap on the button; dismissAndFinish returns the task's status
 * as the result.
 */
package com.veldenia.mpos;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import by.mtbank.mpos.R;

import app.payment.flow.ActivityBridge;
import app.payment.flow.BaseTask;
import app.payment.flow.ProgressUi;
import app.payment.flow.TaskHolder;
import app.payment.flow.TaskStep;
import app.ui.BaseActivity;
import app.ui.SyncNotifyClickListener;

/**
 * Represents the transparent screen showing the progress of the current task
 */
public class TransparentActivity  extends BaseActivity implements TaskStep, View.OnClickListener
{

    public Dialog taskDialog = null;
    public BaseTask workerTask = null;
    public TextView titleText = null;
    public TextView detailsText = null;
    public View rootLayout = null;
    public int collapsedHeight = 0;
    public int detailsHeight = 0;
    public int fullHeight = 0;
    public Button cancelButton = null;
    public boolean closeOnTap = false;

    public final Object lock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        taskDialog = createLayoutDialog(R.layout.layout_dialog_progress);
        taskDialog.show();
        titleText = (TextView) taskDialog.findViewById(R.id.progressText);
        detailsText = (TextView) taskDialog.findViewById(R.id.progressTextDetails);
        cancelButton = (Button)taskDialog.findViewById(R.id.progressButton);
        cancelButton.setOnClickListener(new SyncNotifyClickListener(this));
        rootLayout = taskDialog.findViewById(R.id.dialogRootLayout);

        // The three section heights give the panel states by summing; e.g. 100, 60 and 80 give
        // collapsed 100, details 160 and full 240.
        int progressLayoutHeight = taskDialog.findViewById(R.id.progressLayout).getLayoutParams().height;
        int detailsLayoutHeight = taskDialog.findViewById(R.id.progressLayoutDetails).getLayoutParams().height;
        int buttonLayoutHeight = taskDialog.findViewById(R.id.progressLayoutButton).getLayoutParams().height;
        collapsedHeight = progressLayoutHeight;
        detailsHeight = collapsedHeight + detailsLayoutHeight;
        fullHeight = detailsHeight + buttonLayoutHeight;
        // The dialog cannot be closed by back or an outside touch, so only dismissAndFinish takes
        // it down.
        taskDialog.setCancelable(false);
        taskDialog.setCanceledOnTouchOutside(false);
        setPanelState(1);

        ActivityBridge bridge = new ActivityBridge();
        bridge.activity = this;

        // The opener must set TaskHolder.current first, as SendCheqActivity does; the task gets
        // this screen as its activity and as the action whose perform() ends it.
        workerTask = TaskHolder.current;
        workerTask.activity = this;
        ProgressUi.bridge = bridge;
        workerTask.action = this;
        setBusy(true);
        // The task runs on its own thread; the busy state set here is cleared in dismissAndFinish.
        new Thread(workerTask).start();
    }

    //Waits for other thread to interact with the activity
    public void awaitLock()
    {
        // Blocks the calling thread on this instance's lock until another thread notifies it; an
        // interrupt also ends the wait.
        synchronized (lock)
        {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void perform()
    {
        if (taskDialog!=null) {
            // closeOnTap is only true after setPanelState(4), so with the cancel panel shown the
            // screen stays until the button is tapped, which then calls onClick.
            if (closeOnTap) {
                cancelButton.setOnClickListener(this);
            } else {
                dismissAndFinish();
            }
        }
    }

    /**
     * Shows the progress layout in transparent mode
     * @param enabled if <code>true</code> the button panel is shown along with the details text. <code>false</code> otherwise.
     */
    public void setCancelVisible(boolean enabled) {
        setPanelState(enabled?4:2);
    }

    /**
     * Sets the progress layout state
     */
    public final void setPanelState(int state)
    {
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        // Reset on every call so only state 4 keeps it; any other number, such as 3, leaves the
        // height unchanged.
        closeOnTap = false;
        switch (state)
        {
            case 1:
                params.height = collapsedHeight;
                break;
            case 2:
                params.height = detailsHeight;
                break;
            case 4:
                closeOnTap = true;
                params.height = fullHeight;
                break;
        }
        rootLayout.setLayoutParams(params);
    }

    /**
     * Sets the detailed message text
     */
    public void showDetails(String message)
    {
        detailsText.setText(message);
        setPanelState(2);
    }

    public void setProgressText(String message)
    {
        titleText.setText(message);
    }

    /**
    * Clears the details text and hides the details panel
    */
    public void clearDetails()
    {
        detailsText.setText("");
        setPanelState(1);
    }

    @Override
    public void onClick(View view) {
        dismissAndFinish();
    }

    public final void dismissAndFinish()
    {
        // The task's status becomes the result code passed to the opener's onActivityResult.
        setResult(workerTask.status);
        if ((taskDialog != null) && taskDialog.isShowing())
        {
            taskDialog.setCancelable(false);
            taskDialog.setCanceledOnTouchOutside(false);
            taskDialog.dismiss();
        }
        setBusy(false);
        this.finish();
    }

}
