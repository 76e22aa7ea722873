package com.zalvetro.catrecorder;

public class TrashcanActivity extends ActivitySupport {
}
