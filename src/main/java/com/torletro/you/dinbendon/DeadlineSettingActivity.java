/*
 * Lets the user pick an order deadline and an optional reminder lead time, and returns both to the
 * calling activity as epoch milliseconds. onCreate binds the views and seeds the deadline from the
 * stored schedule time, or from one day ahead rounded up to five minutes. The date and time fields
 * open picker fragments, and the reminder field opens a single-choice dialog that sets
 * notifyOption, notifyTime and notifyLead. The back control checks the deadline against the clock
 * and finishes with RESULT_OK and the bundle.
 */
package com.torletro.you.dinbendon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.U.R;
import com.torletro.you.BaseActivity;
import com.torletro.you.dialog.AlertDialogFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeadlineSettingActivity extends BaseActivity {
    /**
     * Static, so the deadline and these views belong to the class rather than one instance;
     * onCreate reassigns them each time the activity is created.
     */
    static Calendar deadlineCalendar = null;
    static TextView dateView;
    static TextView timeView;
    static TextView notifyDateView;

	private static Activity currentActivity = null;

    public static long lastSendTime;

    /**
     * Index into notifyOptions; as an int field it starts at 0, the "0 分" entry.
     */
    public int notifyOption;
    /**
     * Zero means no reminder was confirmed, and backClickListener passes that zero through
     * unchanged.
     */
    public long  notifyTime = 0;
    /**
     * Gap between deadline and reminder in milliseconds, kept so the reminder follows the deadline
     * if the deadline is edited later.
     */
    private long notifyLead;

    /**
     * Order must match the cases in computeNotifyTime: index 5 is one hour, index 10 is one day.
     */
    final CharSequence[] notifyOptions = {"0 分", "5 分", "10 分", "15 分", "30 分", "1 小時","2 小時","4 小時","6 小時","12 小時","1 天"};

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar currentCalendar = Calendar.getInstance();
            // Back to activity
            if(currentCalendar.getTime().getTime() > deadlineCalendar.getTime().getTime())
            {
                Toast.makeText(getApplicationContext(), "不能選擇過往時間", Toast.LENGTH_SHORT).show();
            }
            else {
                Intent i = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putLong("deadlineTime", deadlineCalendar.getTime().getTime());
                // Rebuilds the reminder from the current deadline: with a 15-minute lead, a
                // deadline moved from 18:00 to 19:00 yields a reminder at 18:45.
                if (notifyTime != 0)
                    notifyTime = deadlineCalendar.getTime().getTime() - notifyLead;
                mBundle.putLong("notifyTime", notifyTime);
                i.putExtras(mBundle);
                setResult(RESULT_OK, i);
                finish();

            }

        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the tapped field makes isPickerDisabled true, so no second picker opens
            // while either field stays disabled.
            if (!isPickerDisabled()) {
                dateView.setEnabled(false);
                DatePickerFragment dialogFragment = new DatePickerFragment();
                dialogFragment.show(getFragmentManager(), "");
            }
        }
    };

    private View.OnClickListener timeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isPickerDisabled()) {
                timeView.setEnabled(false);
                TimePickerFragment dialogFragment = new TimePickerFragment();
                dialogFragment.show(getFragmentManager(), "");
            }
        }
    };

    /**
     * Subtracts the lead for notifyOption from the deadline; for example option 4 gives deadline
     * minus 30*60*1000 = 1,800,000 ms. The largest product, 1440*60*1000 = 86,400,000, still fits
     * in int. An index outside 0 to 10 leaves t at 0, which reads as no reminder.
     */
    public long computeNotifyTime()
    {
        long t = 0;

        switch(notifyOption)
        {
            case 0:
                t = deadlineCalendar.getTime().getTime();
                break;
            case 1:
                t = deadlineCalendar.getTime().getTime()-5 * 60 * 1000;
                break;
            case 2:
                t = deadlineCalendar.getTime().getTime()-10 * 60 * 1000;
                break;
            case 3:
                t = deadlineCalendar.getTime().getTime()-15*60 * 1000;
                break;
            case 4:
                t = deadlineCalendar.getTime().getTime()-30*60 * 1000;
                break;
            case 5:
                t = deadlineCalendar.getTime().getTime()-60*60 * 1000;
                break;
            case 6:
                t = deadlineCalendar.getTime().getTime()-120*60 * 1000;
                break;
            case 7:
                t = deadlineCalendar.getTime().getTime()-240*60 * 1000;
                break;
            case 8:
                t = deadlineCalendar.getTime().getTime()-360*60 * 1000;
                break;
            case 9:
                t = deadlineCalendar.getTime().getTime()-720*60 * 1000;
                break;
            case 10:
                t = deadlineCalendar.getTime().getTime()-1440*60 * 1000;
                break;
        }

        return t;
    }

    private View.OnClickListener notifyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = AlertDialogFactory.createBuilder(DeadlineSettingActivity.this);
            builder.setTitle("通知時間設定");
            // No item is preselected here; the current option is checked after show() below.
            builder.setSingleChoiceItems(notifyOptions, -1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // notifyOption changes as soon as an item is tapped, before OK or
                            // Cancel is pressed.
                            notifyOption = item;
                            String selectedPosition = notifyOptions[item].toString();
                            System.out.println("Selected position::" + selectedPosition);
                        }
                    });

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ListView lw = ((AlertDialog) dialog).getListView();
                    StringBuilder ans = new StringBuilder();
                    // Joins the labels of the checked rows; single-choice mode means at most one
                    // row is checked.
                    for (int i = 0; i < lw.getCount(); i++) {
                        boolean checked = lw.isItemChecked(i);
                        if (checked) {
                            if (ans.length() > 0)
                                ans.append(",");
                            ans.append(lw.getItemAtPosition(i));
                        }
                    }
                    notifyDateView.setText(ans.toString()+" 前發送提醒");
                    notifyTime = computeNotifyTime();
                    // Stores the lead so a later date or time change keeps the same gap; option 0
                    // gives a lead of 0 and a reminder at the deadline itself.
                    notifyLead = deadlineCalendar.getTime().getTime() - notifyTime;
                    Toast.makeText(getApplicationContext(), "Selected digit:" + ans.toString(), Toast.LENGTH_SHORT).show();
                };
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            AlertDialog mAlertDialog = builder.create(); //get the alert dialog from builder
            mAlertDialog.show();
            // Marks the current option in the list; this needs the list view that exists once the
            // dialog has been shown.
            mAlertDialog.getListView()
                    .setItemChecked(notifyOption, true);
        }

    };

    public boolean isPickerDisabled() {
        // True while either field is disabled, which blocks both pickers from opening.
        return !dateView.isEnabled() || !timeView.isEnabled();
    }

    private void initDeadline () {
        deadlineCalendar = (Calendar) Calendar.getInstance().clone();
        long todayTime = new Date().getTime();

        SharedPreferences prefs = getSharedPreferences("U", MODE_PRIVATE);
        // Local value read from preferences; it hides the static field of the same name, which
        // this method leaves unchanged.
        long lastSendTime = prefs.getLong("last_time_schedule_send", 0);


        // If now is past the stored time, takes now plus one day and moves it to the next 5-minute
        // boundary: 10:02:30 becomes 10:05:00. An exact boundary still advances, so 10:05:00
        // becomes 10:10:00. Otherwise the stored time is used unchanged.
        long deadlineTime = (todayTime > lastSendTime) ? (((todayTime+1000*60*60*24)/(1000*60*5))+1)*(1000*60*5) : lastSendTime;
        deadlineCalendar.setTimeInMillis(deadlineTime);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deadline_setting);

        View v = findViewById(R.id.back);

        v.setOnClickListener(backClickListener);

        dateView = (TextView) findViewById(R.id.dateContent);
        timeView = (TextView) findViewById(R.id.time);
        notifyDateView = (TextView) findViewById(R.id.notifydateContent);

        // Must run before the formatting below, which reads deadlineCalendar.
        initDeadline();

        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy");
        dateView.setText( df.format(deadlineCalendar.getTime()) );
        dateView.setOnClickListener(dateClickListener);
        // HH is the 24-hour field, so the am/pm marker appears alongside a 24-hour hour.
        df = new SimpleDateFormat("HH:mm a");
        timeView.setText(df.format(deadlineCalendar.getTime()));
        timeView.setOnClickListener(timeClickListener);
        notifyDateView.setOnClickListener(notifyClickListener);


		DeadlineSettingActivity.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop () {
		super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so it does not point at a destroyed activity.
        DeadlineSettingActivity.currentActivity = null;
    }

}
