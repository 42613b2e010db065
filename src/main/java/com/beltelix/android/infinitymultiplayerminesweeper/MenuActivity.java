/*
 * Main menu screen. It applies the stored language to its labels, opens the language dialog on
 * first launch, checks the remote mail node for an unread notice, and may run a one-time survey
 * that leads to a rating or feedback prompt. Button handlers start the game, profile and
 * how-to-play screens. Preferences hold the language, user id, last read mail id and counters, and
 * are re-read whenever the menu is recreated, which is how a language choice takes effect. A
 * hidden tap sequence sums the current season's stats over all users into fields and shows them in
 * a dialog.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class MenuActivity extends AppCompatActivity {

    /**
     * 0 picks the Japanese texts and 1 the English ones. It is read once in onCreate, so a change
     * only applies to a fresh menu instance.
     */
    int language =0;
    int firsttime =0;
    SharedPreferences data;

    /**
     * Set by the mail lookup in onCreate and consumed by checkmail. gotmail stays false until a
     * visible, unread mail has been loaded.
     */
    String mailmessage;
    String mailtitle;
    Boolean gotmail =false;
    int userid =-1;
    /**
     * Id of the newest mail found unread. It is only written to preferences when the mail is
     * opened.
     */
    int mailid =-1;

    /**
     * Season number read in zcheck. The z fields are running sums over users and are never reset,
     * so each added user only increases them.
     */
    int season = -101;
    long zscore =0;
    long zexplore =0;
    long zsafe=0;
    long zsafeflag=0;
    long zdanger=0;
    long zdangerflag=0;
    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef = userdatabase.getReference("users");
    // zcheck's child listener, removed when this instance is destroyed
    Query zquery;
    ChildEventListener zlistener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        data = PreferenceManager.getDefaultSharedPreferences(this);
        language=data.getInt("language",0);
        userid=data.getInt("userid",-1);
        firsttime=data.getInt("firsttime",0);
        // Layout texts default to Japanese; only English overrides them here.
        if(language==1){
            TextView textview = findViewById(R.id.text4);
            textview.setText("Menu");
            textview = findViewById(R.id.text1);
            textview.setText("Play");
            textview = findViewById(R.id.text2);
            textview.setText("How to Play");
            textview = findViewById(R.id.text3);
            textview.setText("Profile");
        }


        if(firsttime ==0){
            // The flag is written before the click so that the reload caused by choosing a
            // language does not open the dialog again.
            data.edit().putInt("firsttime",1).apply();
            ImageButton imagebutton = findViewById(R.id.languagebutton);
            // Runs the language button's click so a first launch starts with the language choice.
            imagebutton.performClick();

        }

        FirebaseDatabase mailbox = FirebaseDatabase.getInstance();
        DatabaseReference mailRef = mailbox.getReference("mail");
        DatabaseReference newestmailRef = mailRef.child("newest");
        // Single read of the newest mail id. The lav4 indicator stays shown only while a visible
        // mail newer than the stored id exists.
        newestmailRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int newestmailID = dataSnapshot.getValue(Integer.class);
                int previousmailID = data.getInt("mailid",-1);
                // Any difference counts as unread. For example, stored -1 (never read) with newest
                // 4 fetches mail/4, while stored 4 with newest 4 hides the indicator.
                if(previousmailID != newestmailID){
                    // Kept in a field rather than in preferences, so the notice returns on every
                    // launch until checkmail records it as read.
                    mailid = dataSnapshot.getValue(Integer.class);
                    FirebaseDatabase mailboxdetail = FirebaseDatabase.getInstance();
                    DatabaseReference mailRefdetail = mailboxdetail.getReference("mail");
                    DatabaseReference newestmailRefdetail = mailRefdetail.child(""+dataSnapshot.getValue(Integer.class));
                    newestmailRefdetail.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A mail marked invisible is treated like no mail: the indicator is
                            // hidden and gotmail stays false.
                            boolean visible = dataSnapshot.child("visible").getValue(Boolean.class);
                            if(visible){

                                if(language == 0){
                                    mailtitle = dataSnapshot.child("titlejp").getValue(String.class);
                                    mailmessage = dataSnapshot.child("messagejp").getValue(String.class);

                                    toast("未読のメールがあります。(右上)");
                                }else if(language == 1){
                                    mailtitle = dataSnapshot.child("titleen").getValue(String.class);
                                    mailmessage = dataSnapshot.child("messageen").getValue(String.class);

                                    toast("You got a mail! (Right Up)");
                                }

                                gotmail=true;

                            }else{
                                LottieAnimationView imageview= findViewById(R.id.lav4);
                                imageview.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                }else{
                    LottieAnimationView imageview= findViewById(R.id.lav4);
                    imageview.setVisibility(View.GONE);
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Survey trigger. Once the counter reaches 25 it is pushed to -1000, so it would have to
        // climb 1025 again before this fires another time.
        if(data.getInt("questionexplored",0)>=25){
            data.edit().putInt("questionexplored",-1000).apply();
            Bundle bundle = new Bundle();
            // The event carries the user id as a string under the askedreview key.
            bundle.putString("askedreview",""+userid);
            mFirebaseAnalytics.logEvent("conversion",bundle);
            question();
        }



    }


    // Sums up the current season's stats over all users
    private void zcheck(){
        FirebaseDatabase seasondatabase = FirebaseDatabase.getInstance();
        DatabaseReference seasonRef = seasondatabase.getReference("season");
        seasonRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The query path depends on the season, so it can only be built after this read
                // returns.
                season = dataSnapshot.getValue(Integer.class);
                zquery = userRef.orderByChild("season"+season+"/score");
                // onChildAdded runs once for each user already present and then for users added
                // later, so the sums keep growing while the listener stays attached. The listener
                // is kept so onDestroy can detach it.
                zquery.addChildEventListener(zlistener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Users with no score in this season are skipped. The score is turned into
                        // a string and compared with "null" to detect that.
                        if(!(""+dataSnapshot.child("season"+season).child("score").getValue(Long.class)).equals("null")){
                           // Each user's five values add to the running totals. For example, two
                           // users with safe 10 and 5 leave zsafe at 15.
                           zscore = zscore+ dataSnapshot.child("season"+season).child("score").getValue(Long.class);
                            zsafe = zsafe+ dataSnapshot.child("season"+season).child("safe").getValue(Long.class);
                            zsafeflag = zsafeflag+ dataSnapshot.child("season"+season).child("safeflag").getValue(Long.class);
                            zdanger = zdanger+ dataSnapshot.child("season"+season).child("danger").getValue(Long.class);
                            zdangerflag= zdangerflag+ dataSnapshot.child("season"+season).child("dangerflag").getValue(Long.class);
                            if(language == 0){
                                toast("未読メールはありません！");
                            }else if(language == 1){
                                toast("There is no mail!");
                            }

                        }

                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void zshowtotal(){
        // Explored cells are derived here as the sum of the four counts. For example, safe 10,
        // safeflag 2, danger 1 and dangerflag 3 give 16. The totals reflect only the users
        // received so far.
        zexplore = zsafe + zsafeflag +zdanger + zdangerflag;
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle("統計表示")
                .setMessage("総合スコア:"+zscore
                    +"\n開拓済みマス数:" + zexplore
                    +"\nSAFE:" + zsafe
                    +"\nSAFEFLAG:" + zsafeflag
                    +"\nDANGER:" + zdanger
                    +"\nDANGERFLAG:" + zdangerflag)
                .setPositiveButton("OK",null)
                .show();

    }

    // Tapping the mail button 11 times loads the season totals; the language button then shows them
    int checkingtap = 0;
    public void checkmail(View view) {
        // The counter grows on every tap. zcheck runs only when it equals exactly 11, so further
        // taps do not start another query.
        checkingtap++;
        if (checkingtap == 11){zcheck();}
        // Storing the id first marks the mail as read for later launches. gotmail is cleared
        // afterwards, so a second tap shows nothing.
        if(gotmail){
            data.edit().putInt("mailid",mailid).apply();
            LottieAnimationView imageview= findViewById(R.id.lav4);
            imageview.setVisibility(View.GONE);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(mailtitle);
            builder.setMessage(mailmessage);
            if(language == 0) {
                builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }else if(language == 1){
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }
            // Non-cancelable, so only the close button dismisses it.
            builder.setCancelable(false).show();
            gotmail =false;
        }
    }

    public void play(View view) {
        // The tip appears only while the lesslag preference is unset or false.
        if(!data.getBoolean("lesslag",false)){
            if(language == 0){
                toast("TIPS:「プロフィール」の右上ボタンより軽量化可能！");
            }else if(language == 1){
                toast("TIPS: Heavy? Lighter from PROFILE");
            }
        }
        startActivity(new Intent(this,GameActivity.class));
    }

    public void profile(View view) {
        startActivity(new Intent(this,ProfileActivity.class));
    }

    public void help(View view) {
        startActivity(new Intent(this,WebviewActivity.class));
    }

    public void languagechange(View view) {

        // Between the eleventh mail tap and the hundredth, this button shows the totals once.
        // Setting 1000 puts the counter outside both checks, so later taps here open the language
        // dialog again. Trace: 11 mail taps make the counter 11 and start zcheck, then a tap here
        // shows the totals.
        if(checkingtap >10 && checkingtap < 100){
            checkingtap = 1000;
            zshowtotal();
        }else{
            android.app.AlertDialog.Builder builder;
            builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle("言語設定(Language)");
            builder.setNegativeButton("日本語", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The choice is stored before reload so the new menu instance reads it in
                    // onCreate.
                    data.edit().putInt("language", 0).apply();
                    reload();
                    dialog.dismiss();
                }
            });
            builder.setMessage("こちらから言語設定が可能です。\nYou can change the language of this app.");
            builder.setPositiveButton("English", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    data.edit().putInt("language", 1).apply();
                    reload();
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false).show();
        }
    }



    /**
     * Yes leads to the rating prompt, No to the feedback hint, and the neutral button only thanks
     * the user. The dialog can't be dismissed without a choice.
     */
    private void question() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        if(language == 0){
            builder.setTitle("アンケート");
            builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    bad();
                }
            });
            builder.setNeutralButton("分からない", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    toast("ご協力ありがとうございました");
                }
            });
            builder.setMessage("こんにちは！\n今回は「無限マルチマインスイーパー」をインストールしていただきありがとうございます。\n突然ですがアプリを楽しんでいらっしゃいますか？");
            builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    nice();
                }
            });
        }else if(language == 1){
            builder.setTitle("Survey");
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    bad();
                }
            });
            builder.setNeutralButton("I don't know", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    toast("Thank you!");
                }
            });
            builder.setMessage("Thank you for installing this app!\n Having fun with this?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    nice();
                }
            });
        }
        builder.setCancelable(false).show();
    }

    /**
     * The positive button opens the app's store page with an ACTION_VIEW intent; the negative one
     * just closes.
     */
    private void nice() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        if(language == 0){
            builder.setTitle("評価");
            builder.setNegativeButton("今はしない", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("ご協力ありがとうございます！\nこのアプリのレビューも是非よろしくお願いします！\n引き続きゲームをお楽しみください。");
            builder.setPositiveButton("レビューする", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }else if(language == 1){
            builder.setTitle("Rating");
            builder.setNegativeButton("After", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("Thank you!\n If you don't mind, please rate this app!");
            builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }
        builder.setCancelable(false).show();
    }

    /**
     * Points the user to the profile screen for sending feedback; its only button closes it.
     */
    private void bad() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        if(language == 0){
            builder.setTitle("ご協力ありがとうございます");
            builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("ご協力ありがとうございます！\nアプリをより良くするためにどのような点が良くなかったのかを報告していただけると幸いです。\n報告は「プロフィール」より可能です。");
        }else if(language == 1){
            builder.setTitle("Thank you");
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setMessage("Thank you!\nFor making this app better than now, we are happy if you could send what was not good.\n You can send from PROFILE.");
        }
        builder.setCancelable(false).show();
    }



    /**
     * Starts a new menu instance, which applies the stored language. This instance is not finished
     * and stays below it.
     */
    private void reload() {
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Static, so it is shared by every instance. Cancelling the previous toast makes a new message
     * replace it instead of queuing behind it.
     */
    private static Toast t;
    public void toast(String str){
        if(t != null){
            t.cancel();
        }
        t = Toast.makeText(this,str,Toast.LENGTH_SHORT);
        t.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // zlistener is only set after zquery is built, so a non-null listener implies the query
        // exists. If zcheck never reached the query, there is nothing to remove.
        if(zlistener != null){
            zquery.removeEventListener(zlistener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the back key as handled so it never leaves the menu; other keys report
        // unhandled.
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

}
