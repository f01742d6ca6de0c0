package com.vellalix.phone.alarm;

public final class BuildConfig{

        public static final boolean DEBUG = true;

}
