package com.zalvetro.catrecorder;

public class CloudActivity extends ActivitySupport {
}
