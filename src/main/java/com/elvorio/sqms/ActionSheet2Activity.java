package com.elvorio.sqms;

// Second style of the action sheet; same contract as ActionSheetActivity ("actionList" in, "selected" out).
public class ActionSheet2Activity extends ActionSheetActivity {
}
