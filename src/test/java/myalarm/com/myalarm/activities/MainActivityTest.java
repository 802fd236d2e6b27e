package myalarm.com.myalarm.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import myalarm.com.myalarm.AlarmModel;
import myalarm.com.myalarm.MyAlarmApplication;
import myalarm.com.myalarm.R;
import myalarm.com.myalarm.data.QueryHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsThroughTheApplicationAndListsStoredAlarms() {
        Context app = RuntimeEnvironment.getApplication();
        QueryHelper.getInstance(app).addAlarm(new AlarmModel(0, "Work", true, 7, 5, -1, null, false, false, 0, 127));
        QueryHelper.getInstance(app).addAlarm(new AlarmModel(0, "Gym", false, 18, 30, 2, null, true, false, 0, 2 | 8));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.getApplication() instanceof MyAlarmApplication);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.alarm_list);
        assertEquals(2, list.getChildCount());
        View work = list.getChildAt(0);
        assertEquals("07:05", text(work, R.id.alarm_title));
        assertEquals("Work", text(work, R.id.alarm_name));
        assertEquals("Every day", text(work, R.id.repeating_txt));
        assertEquals(app.getResources().getColor(R.color.alarm_active_checkmark_color),
                ((TextView) work.findViewById(R.id.alarm_active)).getCurrentTextColor());
        View gym = list.getChildAt(1);
        assertEquals("18:30", text(gym, R.id.alarm_title));
        assertEquals("MON WED ", text(gym, R.id.repeating_txt));
        assertEquals(app.getResources().getColor(R.color.alarm_inactive_checkmark_color),
                ((TextView) gym.findViewById(R.id.alarm_active)).getCurrentTextColor());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
