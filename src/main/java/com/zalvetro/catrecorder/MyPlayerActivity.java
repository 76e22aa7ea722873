package com.zalvetro.catrecorder;

public class MyPlayerActivity extends ActivitySupport {
}
