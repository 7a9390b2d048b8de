package com.minonia.mct.android.ui.controls;
