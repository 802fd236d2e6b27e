/*
 * Shows the stored alarms in a scrolling list, where the user can open, toggle, delete or
 * multi-select them, and shows banner and interstitial ads. refreshItems reads every alarm from
 * the database and installs a new adapter. It runs on each onResume and after deletions, so the
 * list matches the database after returning from the alarm editor. The inner adapter binds each
 * row and holds the selection state, a flag plus a set of row positions, which the toolbar, back
 * button, pause handling and delete menu read and reset. Toggling an alarm writes the new state to
 * the database, schedules or cancels it through MyAlarmManager, and may ask for an interstitial;
 * mInterstitialRequested links that request to the later ad-loaded callback.
 */
package myalarm.com.myalarm.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmManager;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.data.QueryHelper;
import myalarm.com.myalarm.utils.Utils;

/**
 * Hosts the alarm list; the toolbar found in onCreate serves only as the selection-mode action
 * bar, shown and hidden by the adapter.
 */
public class MainActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private RecyclerView mAlarmList;
    /**
     * Replaced by a new instance on every refreshItems call, so selection state lives only until
     * the next refresh. It is first assigned in onResume, which runs before the user can press
     * back or the activity can pause, the two places that read it without a null check.
     */
    private AlarmsAdapter mAdapter;
    private InterstitialAd mInterstitialAd;
    // Interstitial was requested and should be shown when it is loaded.
    private boolean mInterstitialRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Setup toolbar
        mToolbar = (Toolbar) findViewById(R.id.selection_toolbar);
        setSupportActionBar(mToolbar);
        // The up arrow is reused as a cancel control: the listener below exits selection mode
        // instead of navigating up.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // mAdapter is already set here, because the toolbar only becomes visible through
                // startSeletionMode, which needs a bound adapter.
                mAdapter.exitSeletionMode();
            }
        });

        mAlarmList = (RecyclerView) findViewById(R.id.alarm_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mAlarmList.setLayoutManager(layoutManager);

        Button btnAdd = (Button) findViewById(R.id.add_alarm);
        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Start New Alarm Activity
                Intent intent = new Intent(MainActivity.this, NewAlarmActivity.class);
                // onActivityResult ignores this request code and toasts on any OK result.
                startActivityForResult(intent, 1, null);
            }
        });

        // Prepare and initialize advertising
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Requests from the emulator are flagged as a test device and served test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Preloads the next interstitial after one is closed, so a later activation can
                // show it at once.
                requestNewInterstitial();
            }

            @Override
            public void onAdLoaded() {
                // Shows the ad only if an activation asked for one while none was loaded. The flag
                // is cleared either way, so preloads started in onCreate or onAdClosed never pop
                // up on their own.
                if (mInterstitialRequested) {
                    mInterstitialAd.show();
                }
                mInterstitialRequested = false;
            }
        });
        // Starts false so the preload on the next line is cached, not shown.
        mInterstitialRequested = false;
        requestNewInterstitial();
    }


    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();

        mInterstitialAd.loadAd(adRequest);
    }
    /**
     * Binds the alarm list to card rows and keeps multi-selection state keyed by adapter position.
     */
    public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> {
        List<AlarmModel> mAlarms; Context mContext;
        boolean mSelectionMode = false;
        /**
         * Holds positions, meaning indices into mAlarms, not alarm ids. The delete menu maps them
         * back through mAlarms.get.
         */
        HashSet<Integer> mSelectedItems = new HashSet<>();


        // provide a suitable constructor (depends on the kind of dataset)
        public AlarmsAdapter(List<AlarmModel> alarms, Context context) {
            mAlarms = alarms;
            mContext = context;
        }


        // Start selection mode
        private void startSeletionMode(int itemIndex) {
            // Only the long-pressed row starts selected. notifyDataSetChanged rebinds every row so
            // all backgrounds reflect the new state.
            mSelectionMode = true;
            mSelectedItems.clear();
            mSelectedItems.add(itemIndex);
            notifyDataSetChanged();

            // Show menu
            mToolbar.setVisibility(View.VISIBLE);
        }

        // Exit selection mode
        private void exitSeletionMode() {
            // Clearing the set and rebinding resets every highlighted card to the normal
            // background.
            mSelectionMode = false;
            mSelectedItems.clear();
            notifyDataSetChanged();

            // Hide menu
            mToolbar.setVisibility(View.GONE);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.alarms_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Set background color depending on selection mode
            if (mSelectionMode && mSelectedItems.contains(position)) {
                // Both branches set a colour because recycled views may still carry another row's
                // highlight.
                CardView card = (CardView) holder.mTopLayout;
                card.setCardBackgroundColor(mContext.getResources().getColor(R.color.alarm_item_bg_selected));
            } else {
                CardView card = (CardView) holder.mTopLayout;
                card.setCardBackgroundColor(mContext.getResources().getColor(R.color.alarm_item_bg));
            }

            final AlarmModel alarm = mAlarms.get(position);

            // Only colours and the checkmark background differ between states; the checkmark text
            // is the same in both.
            if (alarm.mActive) {
                int textColor = mContext.getResources().getColor(R.color.alarm_item_text_active);
                holder.mAlarmTimeText.setTextColor(textColor);
                holder.mRepeatingText.setTextColor(textColor);
                holder.mAlarmNameText.setTextColor(textColor);
                holder.mAlarmActiveText.setTextColor(mContext.getResources().getColor(R.color.alarm_active_checkmark_color));
                holder.mAlarmActiveText.setText(R.string.alarm_active_checkmark);
                holder.mAlarmActiveText.setBackgroundResource(R.drawable.alarm_icon_bg_active);
            } else {
                int textColor = mContext.getResources().getColor(R.color.alarm_item_text_inactive);
                holder.mAlarmTimeText.setTextColor(textColor);
                holder.mRepeatingText.setTextColor(textColor);
                holder.mAlarmNameText.setTextColor(textColor);
                holder.mAlarmActiveText.setTextColor(mContext.getResources().getColor(R.color.alarm_inactive_checkmark_color));
                holder.mAlarmActiveText.setText(R.string.alarm_active_checkmark);
                holder.mAlarmActiveText.setBackgroundResource(R.drawable.alarm_icon_bg_inactive);
            }

            // 24-hour time from today's date with hour and minute replaced. For example, hours 7
            // and minutes 5 give "07:05".
            DateFormat dateFormat = new SimpleDateFormat("HH:mm");
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, alarm.mTimeHours);
            c.set(Calendar.MINUTE, alarm.mTimeMinutes);
            String date = dateFormat.format(c.getTimeInMillis());
            holder.mAlarmTimeText.setText(date);
            holder.mAlarmNameText.setText(alarm.mName);


            // Three cases: every day set, no day set (a one-shot alarm), or a subset listed by
            // name.
            if (Utils.allDaysSet(alarm.mRepeating)) {
                holder.mRepeatingText.setText(R.string.all_days);
            } else if (Utils.noDaysSet(alarm.mRepeating)) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, alarm.mTimeHours);
                cal.set(Calendar.MINUTE, alarm.mTimeMinutes);
                Calendar now = Calendar.getInstance();

                // Today's date at the alarm time, with the current seconds carried over, is
                // compared to now. At 14:00, an 18:00 alarm shows "today" and a 09:30 alarm shows
                // "tomorrow"; an equal time also shows "tomorrow".
                if (cal.getTimeInMillis() > now.getTimeInMillis()) {
                    holder.mRepeatingText.setText(R.string.today);
                } else {
                    holder.mRepeatingText.setText(R.string.tomorrow);

                }

            } else {

                String days= "";
                // Scans day indices 0 to 6 and appends each set day's name plus a space. For
                // example, indices 0 and 2 give "name0 name2 ", with a trailing space.
                for (int i = 0; i < 7; i++) {
                    if (Utils.daySet(alarm.mRepeating, i)) {
                        days += Utils.getDayNameByIndex(i) + " ";
                    }
                }
                holder.mRepeatingText.setText(days);

            }




            // Set Top Panel onClickListener
            holder.mTopLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position and holder are captured at bind time. In selection mode a click
                    // flips that position's membership and recolours only this card without
                    // rebinding. Otherwise it opens the editor for the alarm's id.
                    if (mSelectionMode) {
                        if (mSelectedItems.contains(position)) {
                            CardView card = (CardView) holder.mTopLayout;
                            card.setCardBackgroundColor(mContext.getResources().getColor(R.color.alarm_item_bg));
                            mSelectedItems.remove(position);
                        } else {
                            CardView card = (CardView) holder.mTopLayout;
                            card.setCardBackgroundColor(mContext.getResources().getColor(R.color.alarm_item_bg_selected));
                            mSelectedItems.add(position);
                        }
                    } else {
                        Intent intent = new Intent(mContext, NewAlarmActivity.class);
                        intent.putExtra("alarmId", alarm.mId);
                        // Started without a request code, so no result comes back and no toast is
                        // shown for edits.
                        mContext.startActivity(intent);
                    }

                }
            });

            // Set Top Panel onLongClickListener
            holder.mTopLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Start Selection mode
                    if (!mSelectionMode) {
                        // A long press only starts selection mode when it is off. Returning true
                        // consumes the event so the click listener does not also fire.
                        startSeletionMode(position);
                    }
                    return true;
                }
            });

            // Set deactivate onClickListener
            holder.mAlarmActiveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Toggle mActive value
                    alarm.mActive = !alarm.mActive;


                    if (alarm.mActive) {
                        // On activation, shows a loaded interstitial now. If none is loaded, it
                        // sets the flag so onAdLoaded shows the next one that loads.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialRequested = false;
                            mInterstitialAd.show();
                        } else {
                            mInterstitialRequested = true;
                        }
                    } else {
                        // Issue a stop alarm broadcast, to stop running alarm for this alarm ID
                        Intent intent = new Intent("broadcastStopAlarm");
                        // Local broadcast under the action "broadcastStopAlarm" with the alarm id
                        // and autoDismissed true, so any receiver registered for that action in
                        // this process can stop a ringing alarm with this id.
                        intent.putExtra("alarmId", alarm.mId);
                        intent.putExtra("autoDismissed", true);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
                    }

                    // Update mActive value in DB
                    QueryHelper.getInstance(mContext.getApplicationContext()).activateAlarm(alarm.mId, alarm.mActive);

                    // Set or Cancel Alarm
                    if (alarm.mActive) {
                        MyAlarmManager.setAlarm(mContext.getApplicationContext(), alarm);
                    } else {
                        MyAlarmManager.cancelAlarm(mContext.getApplicationContext(), alarm);
                    }
                    // Update UI
                    notifyDataSetChanged();
                }
            });

            // Set delete onClickListener
            holder.mDeleteAlarmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builderConfirmDelete = new AlertDialog.Builder(MainActivity.this);
                    // The delete_alarm string is formatted with the alarm's name, or with its
                    // formatted time when the name is null.
                    builderConfirmDelete.setTitle(getResources().getString(R.string.delete_alarm,
                            alarm.mName != null ? alarm.mName : Utils.formatTime(alarm.mTimeHours, alarm.mTimeMinutes)))
                            .setPositiveButton(R.string.btn_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Deletes the row, cancels its schedule, then rebuilds
                                            // the adapter from the database, which also drops any
                                            // selection state.
                                            QueryHelper.getInstance(getApplicationContext()).deleteAlarm(alarm);
                                            MyAlarmManager.cancelAlarm(getApplicationContext(), alarm);
                                            refreshItems();
                                        }
                                    })
                            .setNegativeButton(R.string.btn_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Cancelled.
                                        }
                                    });
                    AlertDialog dialogDismiss = builderConfirmDelete.create();
                    dialogDismiss.show();
                }
            });

        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Counts the list captured when this adapter was built; later database changes appear
            // only after refreshItems makes a new adapter.
            return mAlarms.size();
        }


        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {
            public View mTopLayout;
            public TextView mAlarmTimeText;
            public TextView mRepeatingText;
            public TextView mAlarmNameText;
            public TextView mAlarmActiveText;
            public TextView mDeleteAlarmText;

            public ViewHolder(View v) {
                super(v);
                // The whole inflated row is the top layout, and onBindViewHolder casts it to
                // CardView, so the row layout's root must be a CardView.
                mTopLayout = v;
                mAlarmTimeText = (TextView) v.findViewById(R.id.alarm_title);
                mRepeatingText = (TextView) v.findViewById(R.id.repeating_txt);
                mAlarmNameText = (TextView) v.findViewById(R.id.alarm_name);
                mAlarmActiveText = (TextView) v.findViewById(R.id.alarm_active);
                mDeleteAlarmText = (TextView) v.findViewById(R.id.delete_alarm);
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {

            case R.id.action_delete:
                // Delete checked alarms
                for (int i : mAdapter.mSelectedItems) {
                    AlarmModel alarm = mAdapter.mAlarms.get(i);
                    QueryHelper.getInstance(getApplicationContext()).deleteAlarm(alarm);

                    // Cancel alarm
                    MyAlarmManager.cancelAlarm(getApplicationContext(), alarm);
                }
                // Exit selection mode
                mAdapter.exitSeletionMode();

                // Update UI
                refreshItems();


            default:
                break;
        }

        // Every item, recognised or not, is reported as handled.
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on each resume so alarms added or edited in NewAlarmActivity appear.
        refreshItems();
    }

    private void refreshItems() {
        // Get all alarms from database, populate adapter and notify the adapter for changes in dataset
        ArrayList<AlarmModel> alarms = QueryHelper.getInstance(getApplicationContext()).getAlarmsList();
        // A new adapter replaces the old one, so any previous selection is discarded with it.
        mAdapter = new AlarmsAdapter(alarms, MainActivity.this);
        mAlarmList.setAdapter(mAdapter);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked; the toast follows an OK result from the add flow.
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.alarm_set_msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and only closes the activity when no selection is
        // active.
        if (mAdapter.mSelectionMode) {
            mAdapter.exitSeletionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends selection mode and hides the toolbar, so a returning user sees
        // the normal list.
        if (mAdapter.mSelectionMode) {
            mAdapter.exitSeletionMode();
        }
    }
}
