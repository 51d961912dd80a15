package ca.dalviro.android.utils.service;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started by the alarm that BaseActivity sets. Each run sends the ordered notice broadcast; an
 * activity in the foreground (BaseActivity) takes it and stops it there.
 */
public class NoticeService extends IntentService {

    public static final String BROADCAST = "ca.dalviro.android.utils.service.NoticeService.BROADCAST";

    public NoticeService() {
        super("NoticeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent notice = new Intent(BROADCAST);
        notice.setPackage(getPackageName());
        sendOrderedBroadcast(notice, null);
    }
}
