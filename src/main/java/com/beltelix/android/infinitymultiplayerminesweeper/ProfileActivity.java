/*
 * Shows and edits the signed-in player's profile: name, current-season score, chosen flag, the
 * option to hide other players, redemption of a subscriber code, and a top-100 score ranking, all
 * backed by the Firebase Realtime Database. Local state comes from the default SharedPreferences,
 * and changes are written both there and to the "users", "map/flags" and "code" nodes. onCreate
 * reads the season first, because the score path and the ranking query both need it. The ranking
 * is filled by a ChildEventListener into two parallel arrays, and a separate single-value read on
 * "users" renders them, calling getranking again until a child has arrived. The int language (0 or
 * 1) picks every user-visible text.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Preference store for language, userid, name, haveflag, haveflagid1, lesslag and maxcode;
     * onCreate reads it first, and lesslagok/lesslagno, changename, rightcode and badcode write it
     * with apply().
     */
    SharedPreferences data;

    /**
     * All three FirebaseDatabase fields come from getInstance(), so the three references differ
     * only in their root child.
     */
    FirebaseDatabase userdatabase = FirebaseDatabase.getInstance();
    DatabaseReference userRef = userdatabase.getReference("users");
    FirebaseDatabase mapdatabase = FirebaseDatabase.getInstance();
    DatabaseReference mapRef = mapdatabase.getReference("map");
    FirebaseDatabase codedatabase = FirebaseDatabase.getInstance();
    DatabaseReference codeRef = codedatabase.getReference("code");

    /**
     * Read with default -1 and used as a database key in string form, e.g. userid 42 gives
     * "users/42" and "map/flags/42".
     */
    int userid;
    String name;
    /**
     * Holds the typed name between the dialog click and the asynchronous namelist check that then
     * claims it.
     */
    String kname;
    TextView scoretext;
    TextView nametext;
    ListView listView;
    ImageView flagimage,lesslagimage;
    TextView nothaveflag;
    TextView flagpage;
    ArrayAdapter adapter;
    /**
     * Parallel arrays indexed by rank; onChildAdded fills them in the order the limitToLast query
     * delivers children, and getranking prints them from the last filled slot back to index 0.
     */
    String[] rankingname = new String[100];
    long[] rankingscore = new long[100];
    /**
     * Number of ranking children handled so far; a skipped child decrements it before the shared
     * increment, so the next child reuses that slot.
     */
    int rank = 0;
    /**
     * 0 selects Japanese texts and 1 English; the branches throughout check exactly these two
     * values.
     */
    int language = 0;
    /**
     * maxflagid is the highest flag id, nowflagpage the 1-based selected flag, haveflag the number
     * of owned flags including the default one. The unowned count maxflagid-haveflag+1 gives
     * 1-1+1=1 before a code is redeemed and 0 after rightcode raises haveflag to 2.
     */
    int maxflagid = 1, nowflagpage = 1, haveflag = 1;
    /**
     * Mirrors the "lesslag" preference; true means other players are hidden and the "solo" image
     * is shown.
     */
    Boolean lesslag = false;

    /**
     * Replaced by the database "season" value in onCreate; changeseason acts only when it
     * currently holds -99 or -100.
     */
    int season = -101;
    // The ranking's child listener: one at a time, for the season it was added for
    Query rankingquery;
    ChildEventListener rankinglistener;
    /**
     * Season the attached listener was created for, so a retry of getranking for the same season
     * does not attach a second listener.
     */
    int rankingseason;
    /**
     * Set by the first onChildAdded; getranking's retry stops once it is true, even if rank stayed
     * 0 because every child was skipped.
     */
    Boolean rankingarrived = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Preferences must be loaded before the language check below, since language comes from
        // them.
        data = PreferenceManager.getDefaultSharedPreferences(this);

        language=data.getInt("language",0);

        if(language==1){
            ((TextView)findViewById(R.id.text1)).setText("Profile");
            ((TextView)findViewById(R.id.text2)).setText("Basic Settings");
            ((TextView)findViewById(R.id.text3)).setText("Change");
            ((TextView)findViewById(R.id.text4)).setText("Flag Options:");
            ((TextView)findViewById(R.id.text5)).setText("Buy");
            ((TextView)findViewById(R.id.text8)).setText("Status");
            ((TextView)findViewById(R.id.text9)).setText("Twitter&Report");
            ((TextView)findViewById(R.id.text10)).setText("Check");
            ((TextView)findViewById(R.id.text11)).setText("Subscriber code");
            ((TextView)findViewById(R.id.text12)).setText("Enter");
            ((TextView)findViewById(R.id.text13)).setText("Ranking");
        }


        nothaveflag = findViewById(R.id.nothaveflag);
        userid = data.getInt("userid", -1);
        // "未登録" is the unregistered default; the Japanese branch of changename compares against it
        // before releasing the old namelist entry.
        name = data.getString("name", "未登録");
        haveflag = data.getInt("haveflag",1);
        lesslag = data.getBoolean("lesslag",false);

        // With the defaults (maxflagid 1, haveflag 1) this shows 1 unowned flag.
        nothaveflag.setText("　未所持旗数:"+(maxflagid-haveflag+1));
        if(language==1){
            // In English the name is read again with "Guest" as its default, which is the value
            // the English branch of changename compares against.
            name = data.getString("name", "Guest");
            nothaveflag.setText("　Ungotten flags:"+(maxflagid-haveflag+1));
        }


        listView = findViewById(R.id.listView);
        nametext = findViewById(R.id.nametext);
        scoretext = findViewById(R.id.scoretext);
        flagpage = findViewById(R.id.flagpage);
        // Shows "1/haveflag" until the map/flags read below sets the stored page.
        flagpage.setText(nowflagpage + "/" + haveflag);
        flagimage = findViewById(R.id.flagimage);
        lesslagimage = findViewById(R.id.lesslagimage);

        // Holds the ranking rows as plain strings; getranking clears it and refills it on every
        // call.
        adapter = new ArrayAdapter<String>(ProfileActivity.this, android.R.layout.simple_expandable_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            //リスト項目がクリックされた時の処理
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });




        // The season is read once, and both the score read and getranking run inside this callback
        // because their paths include the season number.
        FirebaseDatabase.getInstance().getReference("season").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {

                        season=snapshot.getValue(int.class);

                        // Reads users/<userid>/season<season>/score, e.g. users/42/season5/score
                        // when the season is 5.
                        userRef.child(""+userid).child("season"+season).child("score").addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if(language==0){
                                            scoretext.setText("スコア:"+snapshot.getValue(long.class));
                                        }else if(language==1){
                                            scoretext.setText("Score:"+snapshot.getValue(long.class));
                                        }
                                    }

                                    public void onCancelled(DatabaseError firebaseError) {
                                    }
                                });
                        // Called only after season is set, so the first ranking query orders by
                        // the real season's score path.
                        getranking();


                    }

                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });

        if (language==0){
            nametext.setText("名前:" + name);
        }else if(language==1){
            if(name.equals("未登録")){
                nametext.setText("Name:Guest");
            }else{
                nametext.setText("Name:" + name);
            }
        }

        // haveflagid1 marks an already redeemed subscriber code, so the Enter label is switched to
        // its checked text.
        if(data.getBoolean("haveflagid1",false)){
            if (language==0){
                ((TextView)findViewById(R.id.text12)).setText("確認済み");
            }else if(language==1){
                ((TextView)findViewById(R.id.text12)).setText("Checked");
            }
        }
        if(lesslag){
            lesslagimage.setImageResource(R.drawable.solo);
        }

        // Reads the whole map/flags node and picks this user's child; subtracting 99 undoes the
        // stored offset, so a stored 101 gives page 2, and changeflag then checks that page
        // against the owned flags.
        mapRef.child("flags").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        nowflagpage=snapshot.child(""+userid).getValue(int.class)-99;
                        changeflag();
                    }
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });




        if(language==1){
            ((TextView)findViewById(R.id.seasontext)).setText("Now:Now season");
        }

    }

    /**
     * Asks whether to show other players in the game; the positive button (show) calls lesslagno
     * and the negative button (hide) calls lesslagok.
     */
    public void lesslag(View v){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        if(language==0){
            ad.setTitle("軽量化設定");
            ad.setMessage("ゲーム内でほかの人を表示するかどうかを選べます。\n非表示にすると表示時より動作が若干軽くなります。");
            ad.setPositiveButton("表示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lesslagno();
                }
            });
            ad.setNegativeButton("非表示", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lesslagok();

                }
            });
        }else if(language==1){
            ad.setTitle("Fast Option");
            ad.setMessage("You can choose either you show other players on the map or not.\nIf you chose not to show other players, the movement will be faster.");
            ad.setPositiveButton("Show", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lesslagno();
                }
            });
            ad.setNegativeButton("Don't show", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lesslagok();

                }
            });
        }
        ad.show();
    }

    /**
     * Hides other players: stores true in "lesslag" and switches the image to "solo".
     */
    private void lesslagok(){
        lesslag=true;
        data.edit().putBoolean("lesslag",true).apply();
        lesslagimage.setImageResource(R.drawable.solo);
    }
    /**
     * Shows other players: stores false in "lesslag" and switches the image to "multi".
     */
    private void lesslagno(){
        lesslag=false;
        data.edit().putBoolean("lesslag",false).apply();
        lesslagimage.setImageResource(R.drawable.multi);
    }

    /**
     * Only shows a not-available toast in the current language.
     */
    public void buyflag(View v){
        if (language==0){
           toast("まだ利用できません");
        }else if(language==1){
            toast("Unavailable");
        }
    }

    /**
     * Moves one flag forward, never past haveflag, and lets changeflag settle and store the page.
     */
    public void up(View v){
        if(nowflagpage<haveflag){
            nowflagpage++;
            changeflag();
        }
    }

    /**
     * Moves one flag back, never below page 1.
     */
    public void down(View v){
        if(nowflagpage>1){
            nowflagpage--;
            changeflag();
        }
    }

    // The selected flag is stored on the server as nowflagpage + 99
    private void changeflag(){
        // Wraps to page 1 when the page is two past the highest flag id, e.g. page 3 with
        // maxflagid 1, and shows maxflagid+1 as the total.
        if(nowflagpage-2==maxflagid){
            nowflagpage=1;
            flagpage.setText(nowflagpage + "/" + (maxflagid+1));
            mapRef.child("flags").child(""+userid).setValue(nowflagpage+99);
            changeflag2();
        }else{
            // Scans flag ids from nowflagpage-1 up to maxflagid for the first owned
            // "haveflagid"+i; page is that id plus one. Example with maxflagid 1 and page 2: i
            // starts at 1, and if haveflagid1 is true the page stays 2, 101 is written and the
            // code flag image is shown.
            for(int i=nowflagpage-1;i<=maxflagid;i++){
                if(data.getBoolean("haveflagid" + i, false)){
                    nowflagpage=i+1;
                    flagpage.setText(nowflagpage + "/" + haveflag);
                    mapRef.child("flags").child(""+userid).setValue(nowflagpage+99);
                    // Setting i to maxflagid makes this the loop's last pass once the owned flag
                    // is found.
                    i=maxflagid;
                    changeflag2();
                }else{
                    // No owned flag up to the highest id, so the selection falls back to the
                    // default flag on page 1, stored as 100.
                    if(i==maxflagid&&!(data.getBoolean("haveflagid"+i,false))){
                        nowflagpage=1;
                        flagpage.setText(nowflagpage + "/" + haveflag);
                        mapRef.child("flags").child(""+userid).setValue(nowflagpage + 99);
                        changeflag2();
                    }
                }

            }
        }




    }



    /**
     * Page 1 shows the default flag and page 2 the subscriber-code flag; other page values leave
     * the image unchanged.
     */
    private void changeflag2(){
        if(nowflagpage==1){
            flagimage.setImageResource(R.drawable.flag);
        }else if(nowflagpage==2){
            flagimage.setImageResource(R.drawable.flagcode);
        }

    }

    /**
     * Offers two external links: the positive button opens the news feed, the negative one the
     * report form.
     */
    public void checkmail(View v){
        final AlertDialog.Builder ad = new AlertDialog.Builder(this);
        if (language==0){
            ad.setTitle("最新情報確認/報告");
            ad.setMessage("1.Twitterより最新情報を確認することができます。\n2.「報告」よりバグの報告や要望を運営に送ることができます。");
            ad.setPositiveButton("Twitter", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    twitter();
                }
            });
            ad.setNegativeButton("報告", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report();

                }
            });
        }else if(language==1){
            ad.setTitle("Twitter/Report");
            ad.setMessage("1.You can check news from Twitter.\n2.You can send bug report or idea to ADMIN from REPORT");
            ad.setPositiveButton("Twitter", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    twitter();
                }
            });
            ad.setNegativeButton("REPORT", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    report();

                }
            });
        }
        ad.show();
    }
    /**
     * Opens the news page with an ACTION_VIEW intent, which the system routes to a browser or
     * matching app.
     */
    private void twitter(){
        Uri uri =
                Uri.parse("https://twitter.com/SampleStudio");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    /**
     * The form address depends on the language; any value other than 0 or 1 opens nothing.
     */
    private void report(){
        if (language==0){
            Uri uri =
                    Uri.parse("https://forms.example/report-ja");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }else if(language==1){
            Uri uri =
                    Uri.parse("https://forms.example/report-en");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    /**
     * Three gates in order: the code was already redeemed, three or more wrong attempts are
     * recorded in "maxcode", or else the number-only input dialog opens.
     */
    public void entercode(View v){
        if(data.getBoolean("haveflagid1",false)){
            if (language==0){
                toast("受け取り済み");
            }else if(language==1){
                toast("Already checked.");
            }
        }else if(data.getInt("maxcode",0)>=3){
            if (language==0){
                toast("入力上限に達しています。");
            }else if(language==1){
                toast("You can't enter anymore.");
            }
        }else{
            final EditText editname = new EditText(this);
            editname.setInputType(InputType.TYPE_CLASS_NUMBER);
            final AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setView(editname);
            if (language==0){
                ad.setTitle("事前登録者コード入力");
                ad.setMessage("予約トップ10にて事前登録した方限定の特典コードを入力できます。\n三回以上間違えると入力できなくなります。");
                ad.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input only toasts and is not counted as an attempt; 24 or more
                        // characters count as a wrong attempt through badcode.
                        if(editname.length()==0){
                            toast("入力してください");
                        }else if(editname.length()<24){
                            // Looks up code/<entered>. Prefixing "" turns a missing value into the
                            // string "null", so only a stored true passes. The node is then
                            // overwritten with the userid string, so a later read of the same code
                            // no longer equals "true".
                            codeRef.child(""+editname.getText().toString()).addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if((""+snapshot.getValue(Boolean.class)).equals("true")){
                                                codeRef.child(""+editname.getText().toString()).setValue(""+userid);
                                                rightcode();
                                            }else{
                                                badcode();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {

                                        }
                                    }
                            );
                        }else{
                            badcode();
                        }
                    }
                });
                ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }else if(language==1){
                // Same checks as the Japanese branch; only the texts differ.
                ad.setTitle("Subscriber code");
                ad.setMessage("Enter Subscriber code here.\nYou may mistake 3 times.");
                ad.setPositiveButton("Check", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(editname.length()==0){
                            toast("Nothing entered");
                        }else if(editname.length()<24){
                            codeRef.child(""+editname.getText().toString()).addListenerForSingleValueEvent(
                                    new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot snapshot) {
                                            if((""+snapshot.getValue(Boolean.class)).equals("true")){
                                                codeRef.child(""+editname.getText().toString()).setValue(""+userid);
                                                rightcode();
                                            }else{
                                                badcode();
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError error) {

                                        }
                                    }
                            );
                        }else{
                            badcode();
                        }
                    }
                });
                ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
            ad.show();
        }
    }

    /**
     * Sets a unique nickname. The input must be non-empty, contain none of . # $ [ ] / (characters
     * the Realtime Database rejects in keys, and the name is used as a key under users/namelist),
     * and be shorter than 24 characters.
     */
    public void changename(View v){
        final EditText editname = new EditText(this);
        editname.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(editname);
        if(language==0){
            ad.setTitle("ニックネーム変更");
            ad.setMessage("他人が不快と感じる名前は設定しないでください。");
            ad.setPositiveButton("登録/変更", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(editname.length()==0){
                        toast("入力してください");
                    }else if(!editname.getText().toString().matches("[^.#$\\[\\]/]*")){
                        toast("使えない文字が含まれています。(. # $ [ ] /)");
                    }else if(editname.length()<24){
                        kname = editname.getText().toString();
                        // namelist maps each taken name to its owner's userid; a missing entry
                        // reads as null, which concatenates to "null" and means the name is free.
                        userRef.child("namelist").child(kname+"").addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if((""+snapshot.getValue(int.class)).equals("null")){
                                            // The new name is claimed before the old entry is
                                            // removed; the old one is removed only when the
                                            // current name is not the Japanese unregistered
                                            // default.
                                            userRef.child("namelist").child(kname+"").setValue(userid);
                                            data.edit().putString("name",kname).apply();
                                            userRef.child(""+userid).child("name").setValue(kname);
                                            if(!name.equals("未登録")){
                                                userRef.child("namelist").child(name+"").setValue(null);
                                            }
                                            name=kname;
                                            nametext.setText("名前:" + name);
                                        }else{
                                            // A taken name clears the input and reports it;
                                            // nothing is written.
                                            editname.setText("");
                                            toast("既に登録されています。");
                                        }
                                    }
                                    public void onCancelled(DatabaseError firebaseError) {
                                    }
                                });
                    }else{
                        toast("長すぎます。(24文字まで)");
                    }

                }
            });
            ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }else if(language==1){
            ad.setTitle("Changing name");
            ad.setMessage("Do not set your name that can make other players feel bad.");
            ad.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if(editname.length()==0){
                        toast("Please enter.");
                    }else if(!editname.getText().toString().matches("[^.#$\\[\\]/]*")){
                        toast("It can't contain . # $ [ ] or /");
                    }else if(editname.length()<24){
                        kname = editname.getText().toString();
                        userRef.child("namelist").child(kname+"").addListenerForSingleValueEvent(
                                new ValueEventListener() {
                                    public void onDataChange(DataSnapshot snapshot) {
                                        if((""+snapshot.getValue(int.class)).equals("null")){
                                            userRef.child("namelist").child(kname+"").setValue(userid);
                                            data.edit().putString("name",kname).apply();
                                            userRef.child(""+userid).child("name").setValue(kname);
                                            // The English path compares against "Guest", the
                                            // default name read in English.
                                            if(!name.equals("Guest")){
                                                userRef.child("namelist").child(name+"").setValue(null);
                                            }
                                            name=kname;
                                            nametext.setText("Name:" + name);
                                        }else{
                                            editname.setText("");
                                            toast("It is already used.");
                                        }
                                    }
                                    public void onCancelled(DatabaseError firebaseError) {
                                    }
                                });
                    }else{
                        toast("Too long! (<24)");
                    }

                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        }

        ad.show();
    }

    /**
     * Opens MenuActivity; this activity is not finished here.
     */
    public void back(View v){
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(intent);
    }

    /**
     * Toggles the ranking between seasons -99 and -100, reloading it and relabelling the season
     * text; any other season value leaves everything unchanged.
     */
    public void changeseason(View v){
        if(season==-99){
            season=-100;
            getranking();
            if(language==0){
                ((TextView)findViewById(R.id.seasontext)).setText("表示中:前シーズン");
            }else if(language==1){
                ((TextView)findViewById(R.id.seasontext)).setText("Now:Before season");
            }
        }else if(season==-100){
            season=-99;
            getranking();
            if(language==0){
                ((TextView)findViewById(R.id.seasontext)).setText("表示中:今シーズン");
            }else if(language==1){
                ((TextView)findViewById(R.id.seasontext)).setText("Now:Now season");
            }
        }

    }

    /**
     * Resets the slot counter and the list, then attaches the ranking listener for the current
     * season unless one is already attached for it.
     */
    private void getranking() {
        rank=0;

        adapter.clear();

        // Shows the entries collected by the child listener below; retries while it has reported none yet
        userRef.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        // Nothing has arrived yet, so getranking runs again: it clears the list,
                        // starts a new read and returns early at the season check without a second
                        // listener.
                        if(rank==0&&!rankingarrived){
                            getranking();
                        }
                        int i;
                        int y=0;
                        // Walks from the last filled slot back to 0, so the highest score is
                        // printed as No.1; Math.min caps the count at 100 because rank can exceed
                        // the array size.
                        for (i=Math.min(rank,100)-1; i>=0; i--) {
                            y++;
                            if(language==0){
                                adapter.add(y + "位:" + rankingname[i]+" スコア:"+rankingscore[i]);
                            }else if(language==1){
                                adapter.add("No."+y+":" + rankingname[i]+" Score:"+rankingscore[i]);
                            }

                        }
                    }
                    public void onCancelled(DatabaseError firebaseError) {
                    }
                });


        // The listener for this season is already attached; only the single-value read above was
        // needed.
        if(rankinglistener!=null&&rankingseason==season){
            return;//再試行:このシーズンのリスナーはもう付いている
        }
        // Removes the previous season's listener first, so only one query writes into the shared
        // arrays.
        if(rankinglistener!=null){
            rankingquery.removeEventListener(rankinglistener);
        }
        rankingseason=season;
        rankingarrived=false;
        // Orders users by their season<season>/score child and keeps the last 100, i.e. the 100
        // highest scores of that season.
        rankingquery=userRef.orderByChild("season"+season+"/score").limitToLast(100);
        rankingquery.addChildEventListener(rankinglistener=new ChildEventListener()
        {
            public void onChildAdded(DataSnapshot snapshot, String str){
                rankingarrived=true;
                // Keeps writes within the 100 array slots. A child with no name or no score
                // decrements rank, so the increment below leaves the slot free for the next child.
                if(rank<=99){
                    if((""+snapshot.child("name").getValue(String.class)).equals("null")){
                        rank--;
                    }else if((""+snapshot.child("season"+season).child("score").getValue(long.class)).equals("null")){
                        rank--;
                    }else if((""+snapshot.child("name").getValue(String.class)).equals("unknown")){
                        // A stored name of "unknown" is shown as the localized unregistered label,
                        // with the score read as usual.
                        if(language==0){
                            rankingname[rank]="名前未登録";
                        }else if(language==1){
                            rankingname[rank]="Guest";
                        }

                        rankingscore[rank]=snapshot.child("season"+season).child("score").getValue(long.class);
                    }else{
                        rankingname[rank] = snapshot.child("name").getValue(String.class);
                        rankingscore[rank]=snapshot.child("season"+season).child("score").getValue(long.class);
                    }
                }
                rank++;
            }


            public void onCancelled(DatabaseError firebaseError) {
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String str) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String str) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

        });

    }

    /**
     * Detaches the ranking listener so the query stops delivering children to this finished
     * activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        if(rankinglistener!=null){
            rankingquery.removeEventListener(rankinglistener);
        }
    }

    /**
     * Static, so the last toast is shared across instances; toast cancels it first, so a new
     * message replaces the one on screen.
     */
    private static Toast t;
    public void toast(String text) {
        if (t != null) {
            t.cancel();
        }
        t = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        t.show();

    }



    /**
     * The back key opens MenuActivity instead of the default back handling; returning true
     * consumes it, and other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Opens the system share chooser with localized plain text that ends with the store link.
     */
    private void share(){
        if(language==0){
            String yourURL = "https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper";
            String text = "無限マルチマインスイーパー" +
                    ":世界中にいるプレイヤーと一緒に無限に続くマップを開拓しよう。"
                    + yourURL;

            ShareCompat.IntentBuilder
                    .from(this)
                    .setChooserTitle("無限マルチマインスイーパー")
                    .setSubject("無限マルチマインスイーパー")
                    .setText(text)
                    .setType("text/plain")
                    .startChooser();
        }else if(language==1){
            String yourURL = "https://play.google.com/store/apps/details?id=com.beltelix.android.infinitymultiplayerminesweeper&hl=en";
            String text = "InfinityMultiplayerMinesweeper" +
                    ":Play unlimited Minesweeper with other players!"
                    + yourURL;

            ShareCompat.IntentBuilder
                    .from(this)
                    .setChooserTitle("InfinityMultiplayerMinesweeper")
                    .setSubject("InfinityMultiplayerMinesweeper")
                    .setText(text)
                    .setType("text/plain")
                    .startChooser();
        }
    }

    /**
     * Not cancelable, so the dialog closes only through Share or Cancel; Share calls share and
     * then dismisses.
     */
    private void showrightcode() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (language == 0) {
            builder.setTitle("コード一致");
            builder.setMessage("事前登録ありがとうございます。\n" +
                    "「事前登録者限定の旗」をゲット！\n" +
                    "「基本設定」の「フラグの設定」より変更可能です。\n" +
                    "また、アプリの認知度向上の協力をアプリのシェアより是非よろしくお願いします。");
            builder.setPositiveButton("シェアする", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    share();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        } else if (language == 1) {
            builder.setTitle("Correct Code");
            builder.setMessage("Thank you for subscribing.\n" +
                    "You got Subscriber Flag.\n" +
                    "You could change from Flag Option.\n" +
                    "Also, please share this app!");
            builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    share();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        }

        builder.setCancelable(false).show();
    }
    /**
     * Called after the code node has been claimed: raises the owned-flag count, stores it and the
     * redeemed flag locally, updates the counters, and marks the user as a subscriber under
     * users/<userid>/subscriber and users/subscriber/<userid>.
     */
    private void rightcode(){
        haveflag++;
        data.edit().putBoolean("haveflagid1",true).apply();
        data.edit().putInt("haveflag",haveflag).apply();
        if (language==0){
            nothaveflag.setText("　未所持旗数:"+(maxflagid-haveflag+1));
        }else if(language==1){
            nothaveflag.setText("　Ungotten flags:"+(maxflagid-haveflag+1));
        }

        flagpage.setText(nowflagpage+"/"+haveflag);
        showrightcode();

        if (language==0){
            ((TextView)findViewById(R.id.text12)).setText("確認済み");
        }else if(language==1){
            ((TextView)findViewById(R.id.text12)).setText("Checked");
        }
        userRef.child(""+userid).child("subscriber").setValue(true);
        userRef.child("subscriber").child(""+userid).setValue(true);

    }

    /**
     * Adds one to "maxcode"; apply updates the in-memory value at once, so the toast already shows
     * the new count, and entercode refuses further input once it reaches 3.
     */
    private void badcode() {
        data.edit().putInt("maxcode",data.getInt("maxcode",0)+1).apply();
        if (language==0){
            toast("コードが間違っています("+data.getInt("maxcode",0)+")");
        }else if(language==1){
            toast("Incorrect code("+data.getInt("maxcode",0)+")");
        }

    }


}
