/*
 * Serves as the app's main menu: it shows the layout, loads a banner ad and wires four buttons
 * that open the AI, two-player, Bluetooth and online flows. The AI and two-player buttons first
 * check a per-mode preferences file for a saved "stage". If one is there, the user either resumes,
 * which sends the saved stage, turn and rule straight to the play screen, or starts over, which
 * clears the stage. New games go through showGameRuleDialog, which writes "rule" and "time_limit"
 * extras into the launch Intent as the radio choices change and starts the activity only when the
 * user confirms.
 */
package com.zenveren.gomoku;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zenveren.component.actionbutton.ActionButton;

public class MainActivity extends AppCompatActivity {
    /**
     * Takes the caller's Intent, already aimed at the right play activity, and edits its extras in
     * place while the dialog is open. The Intent is captured by every listener below, so the last
     * radio choice made before "start" is what the game receives.
     */
    private void showGameRuleDialog(final Intent launchIntent) {
        // Writes rule 1 up front so the Intent carries a rule even if the user never touches the
        // rule radio group.
        launchIntent.putExtra("rule", 1);
        View ruleSelectDialogView = getLayoutInflater().inflate(R.layout.select_game_rule_dialog, null, false);
        RadioGroup ruleSelectRadioGroup = (RadioGroup)ruleSelectDialogView.findViewById(R.id.rule_radio);
        // Maps the two rule buttons to 1 and 2. Any other id leaves the previous value, so the
        // extra is never cleared.
        ruleSelectRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i){
                    case R.id.gomoku_radio_button:
                        launchIntent.putExtra("rule", 1);
                        break;
                    case R.id.omok_radio_button:
                        launchIntent.putExtra("rule", 2);
                        break;
                }
            }
        });
        // Opens a second, plain text dialog on top of the rule picker; closing it returns to the
        // picker with the choices kept.
        Button gomokuRuleHelpButton = (Button) ruleSelectDialogView.findViewById(R.id.gomoku_rule_help);
        gomokuRuleHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder gomokuRuleAlertBuilder=
                        new AlertDialog.Builder(MainActivity.this);
                gomokuRuleAlertBuilder.setTitle(R.string.gomoku_rule);
                gomokuRuleAlertBuilder.setMessage(R.string.gomoku_rule_desc);
                gomokuRuleAlertBuilder.setPositiveButton(R.string.close, null);
                AlertDialog gomokuRuleAlertDialog = gomokuRuleAlertBuilder.create();
                gomokuRuleAlertDialog.show();
            }
        });
        Button omokRuleHelpButton = (Button) ruleSelectDialogView.findViewById(R.id.omok_rule_help);
        omokRuleHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the text-only help, this rule text comes from its own inflated layout,
                // set as the dialog's view.
                View omokRulesView = getLayoutInflater().inflate(R.layout.omok_rule_desc_dialog, null, false);
                AlertDialog.Builder omokRuleAlertBuilder =
                        new AlertDialog.Builder(MainActivity.this);
                omokRuleAlertBuilder.setTitle(R.string.omok_rule);
                omokRuleAlertBuilder.setView(omokRulesView);
                omokRuleAlertBuilder.setPositiveButton(R.string.close, null);
                AlertDialog omokRuleAlertDialog = omokRuleAlertBuilder.create();
                omokRuleAlertDialog.show();
            }
        });
        // Stores the per-move limit as whole seconds in the "time_limit" extra, despite the
        // variable's name.
        final RadioGroup milliSecondRadio = (RadioGroup)ruleSelectDialogView.findViewById(R.id.timer_radio);
        milliSecondRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch(i){
                    case R.id.s15_radio_button:
                        launchIntent.putExtra("time_limit", 15);
                        break;

                    case R.id.s30_radio_button:
                        launchIntent.putExtra("time_limit", 30);
                        break;
                    // Any button other than the two timed ones, such as a no-limit choice, maps to
                    // 0.
                    default:
                        launchIntent.putExtra("time_limit", 0);
                        break;
                }
            }
        });
        // Checking a button after the listener is attached fires onCheckedChanged, so this line is
        // what puts time_limit 30 into the Intent by default. Moving it above
        // setOnCheckedChangeListener would leave the extra unset until the user picks.
        milliSecondRadio.check(R.id.s30_radio_button);
        // The picker has only a positive button. Dismissing it in any other way starts nothing and
        // drops the Intent.
        AlertDialog.Builder ruleSelectDialogBuilder = new AlertDialog.Builder(this);
        ruleSelectDialogBuilder.setTitle(R.string.select_game_rule);
        ruleSelectDialogBuilder.setView(ruleSelectDialogView);
        ruleSelectDialogBuilder.setPositiveButton(R.string.start_game, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Uses the Intent exactly as the radio listeners left it at the moment of the tap.
                startActivity(launchIntent);
            }
        }).create().show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);//activity_main.xml에 설정된 내용을 기반으로 화면을 출력한다
        // Keeps the display awake while this activity's window is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Requests a banner for the adView in activity_main as soon as the screen is created.
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Each mode button only launches another activity; this screen keeps no game state of its
        // own.
        final ActionButton gameAIButton = (ActionButton) findViewById(R.id.ai_button);
        ActionButton gameTwoPlayerButton = (ActionButton) findViewById(R.id.two_player_button);
        ActionButton gameBluetoothButton = (ActionButton) findViewById(R.id.bluetooth_button);
        ActionButton gameOnlineButton = (ActionButton) findViewById(R.id.online_button);

        gameAIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-null "stage" marks a saved AI game. "ai_turn" and "rule" are read up front so
                // the load branch can reuse them. Their defaults (false and 1) apply only if those
                // keys were never written.
                SharedPreferences savedGameDataSharedPref =
                        getSharedPreferences("ai_mode_save_data", MODE_PRIVATE);
                final String stage = savedGameDataSharedPref.getString("stage", null);
                final boolean turn = savedGameDataSharedPref.getBoolean("ai_turn", false);
                final int rule = savedGameDataSharedPref.getInt("rule", 1);
                // Only the presence of a saved stage decides whether to offer a resume, not its
                // content or the stored rule.
                if(stage != null) {
                    AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(MainActivity.this);
                    noticeBuilder.setMessage(R.string.save_data_exist);
                    noticeBuilder.setNegativeButton(R.string.new_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Writing null for "stage" removes the key. The next click then reads
                            // null and goes straight to a new game, while "ai_turn" and "rule"
                            // stay stored but unused until another save. apply() updates the
                            // in-memory preferences at once and writes to disk later.
                            SharedPreferences savedGameDataSharedPref = getSharedPreferences("ai_mode_save_data", MODE_PRIVATE);
                            SharedPreferences.Editor savedGameDataEditor = savedGameDataSharedPref.edit();
                            savedGameDataEditor.putString("stage", null);
                            savedGameDataEditor.apply();
                            Intent aiDifficultySelectIntent = new Intent(MainActivity.this, AIGamePlayActivity.class);
                            aiDifficultySelectIntent.putExtra("player_white", "A.I.");
                            // Both new-game paths mark White as "A.I." and then go through the
                            // rule picker, so the rule and time limit come from the user, not from
                            // the save.
                            showGameRuleDialog(aiDifficultySelectIntent);
                        }
                    });
                    noticeBuilder.setPositiveButton(R.string.load_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The resume path skips showGameRuleDialog, so this Intent carries the
                            // saved rule but never a time_limit extra.
                            Intent aiDifficultySelectIntent = new Intent(
                                    MainActivity.this, AIGamePlayActivity.class);
                            aiDifficultySelectIntent.putExtra("stage", stage);
                            aiDifficultySelectIntent.putExtra("ai_turn", turn);
                            aiDifficultySelectIntent.putExtra("rule", rule);
                            aiDifficultySelectIntent.putExtra("player_white", "A.I.");
                            startActivity(aiDifficultySelectIntent);
                        }
                    }).create().show();
                }
                else{
                    // Reached when no saved stage exists; it builds the same Intent as the
                    // new-game button above but deletes nothing.
                    Intent aiDifficultySelectIntent = new Intent(
                            MainActivity.this, AIGamePlayActivity.class);
                    aiDifficultySelectIntent.putExtra("player_white", "A.I.");
                    showGameRuleDialog(aiDifficultySelectIntent);
                }
            }
        });
        gameTwoPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the AI button, but with its own preferences file, so the two modes
                // keep separate saves.
                SharedPreferences savedGameDataSharedPref =
                        getSharedPreferences("two_player_mode_save_data", MODE_PRIVATE);
                final String stage = savedGameDataSharedPref.getString("stage", null);
                // Two-player saves use the key "turn" where AI saves use "ai_turn", and each is
                // passed on under the same key it was read from.
                final boolean turn = savedGameDataSharedPref.getBoolean("turn", false);
                final int rule = savedGameDataSharedPref.getInt("rule", 1);
                if(stage != null) {
                    AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(MainActivity.this);
                    noticeBuilder.setMessage(R.string.save_data_exist);
                    noticeBuilder.setNegativeButton(R.string.new_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SharedPreferences savedGameDataSharedPref =
                                    getSharedPreferences("two_player_mode_save_data", MODE_PRIVATE);
                            SharedPreferences.Editor savedGameDataEditor = savedGameDataSharedPref.edit();
                            savedGameDataEditor.putString("stage", null);
                            savedGameDataEditor.apply();
                            // No "player_white" extra is set in two-player mode; only the rule
                            // picker's extras go with the Intent.
                            Intent aiDifficultySelectIntent = new Intent(MainActivity.this, PlayActivity.class);
                            showGameRuleDialog(aiDifficultySelectIntent);
                        }
                    });
                    noticeBuilder.setPositiveButton(R.string.load_game, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent twoPlayerSelectIntent = new Intent(
                                    MainActivity.this, PlayActivity.class);
                            // Passes the saved board, turn and rule through unchanged for the play
                            // screen to restore.
                            twoPlayerSelectIntent.putExtra("stage", stage);
                            twoPlayerSelectIntent.putExtra("turn", turn);
                            twoPlayerSelectIntent.putExtra("rule", rule);
                            startActivity(twoPlayerSelectIntent);
                        }
                    }).create().show();
                }
                else{
                    Intent aiDifficultySelectIntent = new Intent(MainActivity.this, PlayActivity.class);
                    showGameRuleDialog(aiDifficultySelectIntent);
                }
            }
        });
        // Opens the Bluetooth screen directly, with no save check and no rule picker.
        gameBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent bluetoothIntent = new Intent(
                        MainActivity.this, BluetoothActivity.class);
                startActivity(bluetoothIntent);
            }
        });
        // Online play goes to the login screen first, with no extras.
        gameOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(loginIntent);
            }
        });
    }
}
