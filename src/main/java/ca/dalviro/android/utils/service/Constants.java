/*
 * Holds the intent action strings and the notification id shared by the initial sync service, the
 * requests that start and stop it, and the notification it posts.
 */
package ca.dalviro.android.utils.service;

public class Constants {
    public interface ACTION {
        String MAIN_ACTION="com.csa.foregroundservice.action.main";
        String STARTFOREGROUND_ACTION ="com.csa.foregroundservice.action.startforeground" ;
        String STOPFOREGROUND_ACTION = "com.csa.foregroundservice.action.stopforeground";

    }

    public interface NOTIFICATION_ID{
        int FOREGROUND_SERVICE=101;

    }
}
