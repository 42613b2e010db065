/*
 * Decides at launch whether the player may go on to the menu. With no active network it shows an
 * internet error; otherwise it chains one-shot Realtime Database reads of the required version,
 * then the current season, then the users node. A saved user id whose account value reads as 0
 * goes straight to MenuActivity. A missing id, or one whose account is registered, gets a fresh id
 * from a transaction on users/nextid, after which NextId writes the new user record, the flag
 * count and local preferences before moving on. A cancelled read or an uncommitted transaction
 * ends in the server error dialog.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

public class FirstActivity extends AppCompatActivity {
    /**
     * Default shared preferences holding the saved userid, language, name and flag marker.
     * Assigned in onCreate before any database read starts, so every callback below can use it.
     */
    SharedPreferences data;

    FirebaseDatabase versiondatabase = FirebaseDatabase.getInstance();
    /**
     * Node holding the app version the server expects; compared with the version field below.
     */
    DatabaseReference versionRef = versiondatabase.getReference("versions").child("data");

    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef = userdatabase.getReference("users");

    FirebaseDatabase mapdatabase = FirebaseDatabase.getInstance();
    DatabaseReference mapRef = mapdatabase.getReference("map");

    /**
     * -1 means no id has been saved on this device. Replaced by the stored value in onCreate or by
     * NextId.
     */
    int userid = -1;
    /**
     * Version this build reports; any other server value, e.g. 7 against 6, sends the player to
     * the update dialog.
     */
    int version = 6;
    int language = 0; //0:ja,1:en
    /**
     * Placeholder until the season node is read. NextId runs only after that read, so the
     * per-season keys use the fetched number, e.g. season 3 gives "season3".
     */
    int season =-101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        data = PreferenceManager.getDefaultSharedPreferences(this);

        userid = data.getInt("userid",-1);

        language = data.getInt("language", 0);

        //接続確認
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A null result means there is no active network, and isAvailable rejects one that exists
        // but cannot connect; in both cases no server call is made.
        if (networkInfo == null || !networkInfo.isAvailable()) {
            showinternet();
        }else {
            versionRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Only an exact match continues to the season and user checks.
                    if (snapshot.getValue(Integer.class) != version) {
                        //バージョンが違うとき
                        showupdate();
                    } else {

                        FirebaseDatabase seasondatabase = FirebaseDatabase.getInstance();
                        DatabaseReference seasonRef = seasondatabase.getReference("season");


                        seasonRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snapshot) {
                                // Set before the users read is started, because NextId builds its
                                // per-season keys from this value.
                                season = snapshot.getValue(int.class);
                                //ユーザID作成
                                userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if (userid == -1) {//データがない場合
                                            //次のIDを作る
                                            userRef.child("nextid").runTransaction(new NextId(false));
                                        } else {//ある場合
                                            // The account value is turned into text and compared
                                            // with "0", so only an account of exactly 0 keeps the
                                            // saved id. Any other value gets a new id, with the
                                            // saved name reset.
                                            if (!("" + snapshot.child("" + userid).child("account").getValue(int.class)).equals("0")) {
                                                //アカウントが登録されてるとき
                                                //次のIDを作る
                                                userRef.child("nextid").runTransaction(new NextId(true));
                                            } else {

                                                gonext();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        showservererror();
                                    }
                                });
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                showservererror();
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showservererror();
                }
            });
        }
    }

    //nextidをトランザクションで1つ進め、取れたIDで新しいユーザーを作る(同時に始めた端末と同じIDを取らないように)
    //resetname:アカウント登録済みの端末で作り直すとき、保存された名前を「未登録」に戻す
    class NextId implements Transaction.Handler {
        /**
         * True when replacing the id of a registered account, so the locally saved name is reset
         * as well.
         */
        final boolean resetname;

        NextId(boolean resetname) {
            this.resetname = resetname;
        }

        @Override
        public Transaction.Result doTransaction(MutableData nextid) {
            // When nextid has no value, the data is returned unchanged and the transaction still
            // reports success.
            if (nextid.getValue(Integer.class) != null) {
                // The database may rerun this handler if another client changes nextid first, so
                // the increment always applies to the latest server value.
                nextid.setValue(nextid.getValue(int.class) + 1);
            }
            return Transaction.success(nextid);
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot nextid) {
            if (!committed) {
                showservererror();
                return;
            }
            // The committed snapshot holds the incremented value, so subtracting one gives the id
            // this device claimed: a nextid of 42 becomes 43, and userid becomes 42.
            userid = nextid.getValue(int.class) - 1;
            //自分のIDを保存
            data.edit().putInt("userid", userid).apply();

            // New record: account 0 marks it as unregistered for the launch check, and every
            // counter under the current season key starts at zero.
            userRef.child("" + userid).child("account").setValue(0);
            userRef.child("" + userid).child("name").setValue("unknown");
            userRef.child("" + userid).child("userid").setValue(userid);
            userRef.child("" + userid).child("season"+season).child("safe").setValue(0);
            userRef.child("" + userid).child("season"+season).child("safeflag").setValue(0);
            userRef.child("" + userid).child("season"+season).child("danger").setValue(0);
            userRef.child("" + userid).child("season"+season).child("dangerflag").setValue(0);
            userRef.child("" + userid).child("season"+season).child("score").setValue(0);
            if (resetname) {
                data.edit().putString("name","未登録").apply();
            }

            // Gives the new user 100 flags on the shared map and records locally that this id
            // received them.
            mapRef.child("flags").child("" + userid).setValue(100);
            data.edit().putBoolean("haveflagid0", true).apply();

            // Called right after the writes are issued; their completion is not awaited.
            gonext();
        }
    }

    private void showservererror(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Text is chosen by language, 0 for Japanese and 1 for English; the store button below is
        // added in either case.
        if(language==0) {
            builder.setTitle("接続エラー");
            builder.setMessage("サーバーに接続できませんでした。\nしばらくしてからもう一度お試しください。");
            builder.setPositiveButton("閉じる", null);
        }else if(language==1) {
            builder.setTitle("Server Error");
            builder.setMessage("Could not access to server.\nPlease open this app again after a few moment.");
            builder.setPositiveButton("Close", null);
        }
        // The negative button opens the app's Google Play page through an ACTION_VIEW intent.
        builder.setNegativeButton("GooglePlay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });
        builder.show();
    }
    /**
     * Shown from onCreate when there is no usable network, before any database call.
     */
    private void showinternet(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(language==0) {
            builder.setTitle("接続エラー");
            builder.setMessage("サーバーに接続できませんでした。\nインターネット接続を確認してください。");
            builder.setPositiveButton("閉じる", null);
        }else if(language==1) {
            builder.setTitle("Internet Error");
            builder.setMessage("Could not access to internet.\nPlease check your internet.");
            builder.setPositiveButton("Close", null);
        }
        builder.setNegativeButton("GooglePlay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });
        builder.show();
    }
    /**
     * Starts the menu without finishing this activity.
     */
    private void gonext(){
        startActivity(new Intent(getApplicationContext(), MenuActivity.class));
    }
    /**
     * Shown when the server version differs from this build; the flow stops here and no user check
     * runs.
     */
    private void showupdate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(language==0) {
            builder.setTitle("アップデート");
            builder.setMessage("アップデートが来ています！\nGooglePlayからアップデートしましょう。");
            builder.setPositiveButton("閉じる", null);
        }else if(language==1) {
            builder.setTitle("Update");
            builder.setMessage("Update is coming!\nUpdate from GooglePlay!");
            builder.setPositiveButton("Close", null);
        }
        builder.setNegativeButton("GooglePlay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                startActivity(i);
            }
        });
        builder.show();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it does nothing on this screen; other keys return false without
        // reaching the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
