/*
 * Keeps one static activity list, built lazily by getInstance and shared with mList, so exit,
 * exit2 and finishActivity all walk the same entries.
 */
package com.velletix.com.utils;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/***
 *activity管理者
 */

public class ActivityManager {
    // 存放Activity队列
    private static LinkedList<Activity> instance = null;
    /**
     * Calling getInstance here makes mList and instance the same list as soon as the class loads.
     */
    private static List<Activity> mList = getInstance();

    private ActivityManager() {
    }

    public static synchronized LinkedList<Activity> getInstance() {
        if (instance == null)
            instance = new LinkedList<Activity>();
        return instance;
    }

    public void addActivity(Activity act) {
        mList.add(act);
    }

    // 退出流程，需要退出调用
    public static void exit() {
        try {
            for (Activity act : instance) {
                if (act != null)
                    act.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Sits in finally, so the process ends even if finishing an activity throws.
            System.exit(0);
        }
    }

    public static void exit2() {
        try {
            for (Activity act : mList) {
                if (act != null)
                    act.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 退出传入数量的activity;
    public static void finishActivity(int number) {
        try {
            for (int i = 0; i < number; i++) {
                // Counts back from the end: with five entries and number 2 it finishes indexes 4
                // then 3; an out-of-range index is caught after earlier finishes.
                Activity act = mList.get(mList.size() - i - 1);
                if (act != null)
                    act.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
