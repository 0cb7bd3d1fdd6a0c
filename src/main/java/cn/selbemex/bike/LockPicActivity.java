package cn.selbemex.bike;

/**
 * Ending a ride when the Bluetooth connection failed: the rider confirms the lock is closed.
 */
public class LockPicActivity extends OverOrderActivity {
	{
		layout = R.layout.activity_lock_pic;
	}
}
