package com.calleria.application;

import androidx.appcompat.app.AppCompatActivity;

public class IdentifyActivity extends AppCompatActivity {
}
