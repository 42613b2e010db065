/*
 * Runs the play screen of a multiplayer, unbounded Minesweeper map stored in Firebase Realtime
 * Database under map/<bigx>/<bigy>/<cell>, where each block holds 36 cells numbered 0–35 in six
 * rows of six, and each cell has number, visible and player children. A 7×7 window whose top-left
 * cell is xyposition in block (bigx, bigy) always spans that block, its right neighbour, the block
 * below and the block below-right. getpremapdata reads those four blocks plus the flags, season
 * and position nodes, polls on the main thread until every read has arrived, and then getmapdata
 * and checkdata fill the per-cell arrays that showmap hands to GridAdapter. Opening or flagging a
 * cell writes it, scores it in record, and checkaround/checkaround2 then place new mines two cells
 * out and write counts one cell out before reloading. The loading, loading2 and loading3 flags act
 * as one busy lock that the cell actions, moves and change listeners all check, and only showmap
 * clears them.
 */
package com.beltelix.android.infinitymultiplayerminesweeper;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;
import java.util.Random;

/**
 * Registered as the grid's item-click listener in onCreate, so taps on any of the 49 cells arrive
 * in onItemClick.
 */
public class GameActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    GridView gridView;
    /**
     * FirebaseDatabase.getInstance() returns the default app's single database instance, so these
     * three fields share it and differ only in the root each reference points at: map, users and
     * versions.
     */
    FirebaseDatabase mapdatabase= FirebaseDatabase.getInstance();
    DatabaseReference mapRef=mapdatabase.getReference("map");
    FirebaseDatabase userdatabase=FirebaseDatabase.getInstance();
    DatabaseReference userRef=userdatabase.getReference("users");
    FirebaseDatabase versiondatabase=FirebaseDatabase.getInstance();
    DatabaseReference versionRef=versiondatabase.getReference("versions");
    SharedPreferences data;
    /**
     * Player id read from preferences in onCreate, staying -1 when none has been saved. It is
     * written into cells as player, added to 100 when a mine is flagged, and used as the key under
     * users, userposition and perfectposition.
     */
    int userid=-1;
    //startedoptionの変数
    int language=0;
    /**
     * Per-cell state of the 7×7 window, indexed 0–48 row by row: blockinfo is the displayed number
     * (-1 for a cell not open for play, 9 a hidden mine, 10 an opened mine, 100 or more a flag),
     * blockvisible whether it is revealed, blockother whether another player stands there, and the
     * last three arrays give the cell's block coordinates and its 0–35 index in the database.
     */
    int[]blockinfo=new int[49];
    Boolean[]blockvisible=new Boolean[49];
    Boolean[]blockother=new Boolean[49];
    long[]blockbigx=new long[49];
    long[]blockbigy=new long[49];
    int[]blockxyposition=new int[49];
    /**
     * Block coordinates of the window's top-left block and the 0–35 index of its top-left cell.
     * They are written to preferences whenever they change, so the window reopens where it was
     * left.
     */
    long bigx=0,bigy=0;
    int xyposition=0;
    /**
     * Working cursor for getmapdata's walk: kbigx is an x offset of 0 or 1 and kbigy a y offset of
     * 0 or -1 from bigx/bigy, and kxyposition is the cell index inside that block.
     */
    long kbigx=0,kbigy=0;
    int kxyposition=0;
    //選択中のマス(-1⇒未選択)
    int nowposition=-1;
    /**
     * When true, player positions are neither read, published nor listened to, and checkdata1 is
     * used instead of checkdata2.
     */
    Boolean lesslag=false;
    Random random=new Random();
    TextView scoretext,logtext;
    /**
     * Static, so a toast from any instance cancels the previous one instead of queueing behind it.
     */
    static private Toast t;
    long nowbigx=0,nowbigy=0;
    int nowxyposition=0;
    /**
     * recordnumber carries record()'s argument into its asynchronous callback. alertnowposition
     * keeps the last tapped index after a move resets nowposition to -1, so checkaround can still
     * finish.
     */
    int recordnumber=-1,alertnowposition;
    /**
     * Busy flags: loading is set while getpremapdata's reads are pending, loading2 while
     * getpreotherposition's reads are pending, and loading3 from a safe or flag action until the
     * reload it triggers is drawn. All three are cleared only in showmap.
     */
    Boolean loading=false;
    Boolean loading2=false;
    /**
     * Arrival flags for getpremapdata's six reads. True means that read has delivered, or, for 5
     * and 6, that it was skipped under lesslag.
     */
    Boolean getpremapdata1=true,getpremapdata2=true,getpremapdata3=true,getpremapdata4=true,getpremapdata5=true,getpremapdata6=true;
    /**
     * 0 until the flags node has been read once. After that the cached flagSnapshot is reused for
     * the life of the activity.
     */
    int getflagdata=0;
    /**
     * -101 means the season has not been read yet. getpremapdata fetches it only while it still
     * holds that value and waits for it before the first draw.
     */
    int season=-101;
    /**
     * Arrival flags for checkaround's five neighbour-block reads.
     */
    Boolean getmapdataSnapshota=true,getmapdataSnapshotb=true,getmapdataSnapshotc=true,getmapdataSnapshotd=true,getmapdataSnapshote=true;
    /**
     * 3×3 block neighbourhood around the block that holds the acted-on cell, numbered row by row:
     * 1–3 is the top row (highest y), 4–6 the middle and 7–9 the bottom. Slot 5 is that block
     * itself.
     */
    DataSnapshot mapdataSnapshot1,mapdataSnapshot2,mapdataSnapshot3,mapdataSnapshot4,mapdataSnapshot5,mapdataSnapshot6;
    DataSnapshot mapdataSnapshot7,mapdataSnapshot8,mapdataSnapshot9;
    Boolean loading3=false;
    /**
     * founduserid passes the cell's player id from info's first callback to the nested users read.
     * gouserid passes the typed id into teleport's database callback.
     */
    int founduserid=-1,gouserid=0;
    /**
     * mapSnapshot1–4 are the window's four blocks: (bigx,bigy), (bigx+1,bigy), (bigx,bigy-1) and
     * (bigx+1,bigy-1). mapSnapshotposition and userSnapshotposition hold the whole positionxy and
     * userposition trees.
     */
    DataSnapshot mapSnapshot1,mapSnapshot2,mapSnapshot3,mapSnapshot4,flagSnapshot,mapSnapshotposition,userSnapshotposition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        data=PreferenceManager.getDefaultSharedPreferences(this);
        userid=data.getInt("userid",-1);
        lesslag=data.getBoolean("lesslag",false);
        gridView = findViewById(R.id.gridView);
        // Both width and height are set to the display width, so the 7×7 grid is square and as
        // wide as the screen.
        gridView.getLayoutParams().width = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        gridView.getLayoutParams().height = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        bigx=data.getLong("bigx",0);
        bigy=data.getLong("bigy",0);
        xyposition=data.getInt("xyposition",0);//今の座標をロード
        // Only starts asynchronous reads. Their callbacks run on the main thread after onCreate
        // returns, so language, scoretext and logtext are already set when record() and showmap
        // use them.
        getpremapdata();//今の座標のマップデータをロード
        gridView.setOnItemClickListener(this);
        language=data.getInt("language",0);
        scoretext= findViewById(R.id.scoretext);
        logtext= findViewById(R.id.logtext);
        // language 1 switches the title and every later message to English, and 0 keeps Japanese.
        // Messages are built only for these two values.
        if(language==1){
            TextView title1=findViewById(R.id.text1);
            title1.setText("Minesweeper");
        }
    }
    /**
     * Starts parallel reads of the four window blocks, of the flags and season nodes while they
     * are not yet cached, and of the two position trees unless lesslag is on. It then polls every
     * millisecond until all have arrived and calls getmapdata. While loading is set a second call
     * does nothing, so overlapping reload requests collapse into the one in progress.
     */
    private void getpremapdata(){
        if(!loading) {
            loading = true;
            //1はbigxyのスナップショット
            getpremapdata1 = false;
            getpremapdata2 = false;
            getpremapdata3 = false;
            getpremapdata4 = false;
            getpremapdata5=false;
            getpremapdata6=false;
            mapRef.child(bigx + "").child(bigy + "").addListenerForSingleValueEvent(new ValueEventListener() {//1つめ
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapSnapshot1 = snapshot;
                    getpremapdata1 = true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 1) + "").child(bigy + "").addListenerForSingleValueEvent(new ValueEventListener() {//2つめ
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapSnapshot2 = snapshot;
                    getpremapdata2 = true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx) + "").child((bigy - 1) + "").addListenerForSingleValueEvent(new ValueEventListener() {//3つめ
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapSnapshot3 = snapshot;
                    getpremapdata3 = true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 1) + "").child((bigy - 1) + "").addListenerForSingleValueEvent(new ValueEventListener() {//4つめ
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapSnapshot4 = snapshot;
                    getpremapdata4 = true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // Flags are fetched only on the first load, and later loads keep the stored snapshot.
            if(getflagdata==0){
            mapRef.child("flags").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    flagSnapshot=snapshot;
                    getflagdata=1;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });}
            // The season callback also calls record(-1). That loads this season's score and shows
            // it without scoring an action, though it still bumps the questionexplored preference.
            if(season==-101){
                FirebaseDatabase.getInstance().getReference("season").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        season=snapshot.getValue(int.class);
                        record(-1);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            // Positions are read only when lesslag is off, because getmapdata then uses
            // checkdata2, which needs both trees.
            if(!lesslag){
                mapRef.child("positionxy").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        mapSnapshotposition=snapshot;
                        getpremapdata5=true;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
                mapRef.child("userposition").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        userSnapshotposition=snapshot;
                        getpremapdata6=true;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
            }
            else{
                // With lesslag the position reads are skipped, so their flags count as arrived at
                // once.
                getpremapdata5=true;
                getpremapdata6=true;}

            // The Handler is bound to the main looper, and Firebase delivers callbacks there too,
            // so the flags are read and written on one thread. The poll ends only when every
            // callback above has set its flag, and onCancelled sets none.
            final Handler handler=new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // season != -101 makes the first draw wait for the season read.
                    if (getpremapdata1 && getpremapdata2 && getpremapdata3 && getpremapdata4&&getpremapdata5&&getpremapdata6&&getflagdata==1&&season!=-101) {
                        getmapdata();
                    } else {
                        handler.postDelayed(this, 1);
                    }
                }
            });
        }
    }
    /**
     * Walks the 7×7 window row by row and gives each grid index its block and cell index. It then
     * passes that cell's stored number and visible values, and with positions enabled its
     * positionxy occupant, to checkdata1 or checkdata2. Those methods call showmap after index 48.
     */
    private void getmapdata() {
        //ブロックの情報をまとめる
        Arrays.fill(blockother,false);
        kbigx=0;
        kbigy=0;
        // Starts one below xyposition so that the first pass's +1 lands exactly on it.
        kxyposition=xyposition-1;
        for (int i = 0; i < 49; i++) {
            // Start of a new grid row. The previous row's seventh cell is in the same column as
            // its first (six columns on) but in block bigx+1, so adding 6 to its index gives the
            // next row's first cell back in block bigx. Example: xyposition 0 ends row 0 at cell 0
            // of bigx+1, and 0+6=6 starts row 1.
            if (i % 7 == 0&&i!=0) {
                kbigx = 0;
                // kxyposition+7 exceeds 36 only when the previous row was row 5 (index 30 or
                // more). The window then crosses into the block below and restarts in row 0 at the
                // starting column, xyposition % 6, and kbigy stays -1 for the rest of the walk.
                if (kxyposition + 7 > 36) {
                    kbigy = -1;
                    kxyposition = xyposition % 6;
                } else {
                    kxyposition = kxyposition + 6;
                }
            } else {
                // A cell in column 5 (index % 6 == 5) is the block's right edge, so the next cell
                // is column 0 of the same row in block bigx+1, which is the index minus 5.
                // Example: xyposition 14 gives 14, 15, 16, 17, then 12, 13, 14 in the right block.
                // The i!=0 guard lets the first cell take the +1 step.
                if (kxyposition % 6+1 >= 6&&i!=0) {
                    kbigx = 1;
                    kxyposition = kxyposition - 5;
                } else {
                    kxyposition = kxyposition + 1;
                }
            }
            blockxyposition[i] = kxyposition;
            // The four branches differ only in which cached block snapshot the cell is read from.
            // A missing child turns into the string "null", which checkdata treats as absent.
            if (kbigx == 0 && kbigy == 0) {
                    blockbigx[i] = bigx;
                    blockbigy[i] = bigy;
                if(lesslag) {
                    // checkdata1 ignores positions. checkdata2 also receives the id stored under
                    // positionxy for this exact cell.
                    checkdata1(i, mapSnapshot1.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot1.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "");
                }
                else{
                    checkdata2(i, mapSnapshot1.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot1.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "",
                            mapSnapshotposition.child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").getValue(int.class) + "");}
            } else if (kbigx == 1 && kbigy == 0) {
                    blockbigx[i] = bigx + 1;
                    blockbigy[i] = bigy;
                if(lesslag) {
                    checkdata1(i, mapSnapshot2.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot2.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "");
                }
                else{
                    checkdata2(i, mapSnapshot2.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot2.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "",
                            mapSnapshotposition.child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").getValue(int.class) + "");}
            } else if (kbigx == 0 && kbigy == -1) {
                    blockbigx[i] = bigx;
                    blockbigy[i] = bigy - 1;
                if(lesslag) {
                    checkdata1(i, mapSnapshot3.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot3.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "");
                }
                else{
                    checkdata2(i, mapSnapshot3.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot3.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "",
                            mapSnapshotposition.child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").getValue(int.class) + "");}
            } else if (kbigx == 1 && kbigy == -1) {
                    blockbigx[i] = bigx + 1;
                    blockbigy[i] = bigy - 1;
                if(lesslag) {
                    checkdata1(i, mapSnapshot4.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot4.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "");
                }
                else{
                    checkdata2(i, mapSnapshot4.child(blockxyposition[i] + "").child("number").getValue(int.class) + "", mapSnapshot4.child(blockxyposition[i] + "").child("visible").getValue(Boolean.class) + "",
                            mapSnapshotposition.child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").getValue(int.class) + "");}
            }
        }
    }
    /**
     * Refreshes only the two position trees, using loading2 as its own lock and the same
     * millisecond poll. getotherposition then recomputes the occupant markers over the current
     * window without re-reading any block.
     */
    private void getpreotherposition() {
        if(!loading2) {
            loading2 = true;
            getpremapdata5 = false;
            getpremapdata6 = false;
            mapRef.child("positionxy").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapSnapshotposition = snapshot;
                    getpremapdata5 = true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            mapRef.child("userposition").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    userSnapshotposition=snapshot;
                    getpremapdata6 = true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });

            // Same polling scheme as getpremapdata, waiting on the two position flags only.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getpremapdata5 && getpremapdata6) {
                        getotherposition();
                    } else {
                        handler.postDelayed(this, 1);
                    }
                }
            });
        }
    }
    /**
     * Recomputes blockother for all 49 cells from the fresh position trees and redraws. A
     * positionxy entry counts only if it names another player whose userposition string still
     * equals this cell's bigx, bigy and cell index joined together. Otherwise the entry is deleted
     * from the database as left behind.
     */
    private void getotherposition() {
        Arrays.fill(blockother,false);
        for (int i = 0; i < 49; i++) {
                String playerid=mapSnapshotposition.child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").getValue(int.class) + "";
                // A missing entry gives "null", and this player's own id is skipped, so the player
                // never gets a marker on their own cell.
                if (!(playerid + "").equals("null") && !(playerid + "").equals(userid + "")) {
                    // Example: a player who tapped cell 7 of block (2,-1) published "2-17" as
                    // userposition, and an entry matches only where this concatenation gives the
                    // same string.
                    if ((userSnapshotposition.child(playerid).getValue(String.class) + "").equals(blockbigx[i] + "" + blockbigy[i] + blockxyposition[i])) {
                        blockother[i] = true;

                    } else {
                        blockother[i] = false;
                        // Writing null removes the stale entry from positionxy.
                        mapRef.child("positionxy").child(blockbigx[i] + "").child(blockbigy[i] + "").child(blockxyposition[i] + "").setValue(null);
                    }
                } else {
                    blockother[i] = false;
                }
            // Drawn once, after the last index.
            if(i==48){
                showmap();
            }
        }
    }
    /**
     * Turns one cell's stringified number and visible values into blockinfo and blockvisible, with
     * "null" standing for an absent child. A number of 100 or more with visible present is
     * replaced by the value at flags/<number-100>, or by 100 when that is missing. Without a
     * visible child the cell is unrevealed, and a stored 9 is masked as -1.
     */
    private void checkdata1(int number,String data,String visible){
        if(!(data+"").equals("null")){
            blockinfo[number]=Integer.parseInt(data);
            if(!(visible+"").equals("null")){
                blockvisible[number]=Boolean.parseBoolean(visible);
                // Example: number 105 with visible set looks up flags/5, and if that is missing
                // the cell shows 100.
                if(Integer.parseInt(data)>=100){//地雷・旗の場合
                    if((flagSnapshot.child(blockinfo[number]-100+"").getValue(int.class)+"").equals("null")){
                        blockinfo[number]=100;
                    }
                    else{
                        blockinfo[number]=flagSnapshot.child((blockinfo[number]-100)+"").getValue(int.class);
                    }
                }
            }
            else{
                // Masking 9 as -1 makes such a mine look like, and be refused like, a cell with no
                // data, because safe() and flag() reject -1.
                blockvisible[number]=false;
                if(blockinfo[number]==9){
                    blockinfo[number]=-1;
                }
            }
        }
        else{
            // No number at all: shown as -1 and hidden, which safe() and flag() refuse.
            blockinfo[number]=-1;
            blockvisible[number]=false;
        }
        // Called for every index in order, so index 48 is the last and triggers the single redraw.
        if(number==48){
            showmap();
        }
    }
    /**
     * Same decoding as checkdata1, plus the occupant check of getotherposition for this one cell,
     * using the positionxy value passed in.
     */
    private void checkdata2(int number,String data,String visible,String posuserid){
        if(!(data+"").equals("null")){
            blockinfo[number]=Integer.parseInt(data);
            if(!(visible+"").equals("null")){
                blockvisible[number]=Boolean.parseBoolean(visible);
                if(blockinfo[number]>=100&&Integer.parseInt(data)>=100){//地雷・旗の場合
                    if((flagSnapshot.child(blockinfo[number]-100+"").getValue(int.class)+"").equals("null")){
                        blockinfo[number]=100;
                    }
                    else{
                        blockinfo[number]=flagSnapshot.child((blockinfo[number]-100)+"").getValue(int.class);
                    }
                }
            }
            else{
                blockvisible[number]=false;
                if(blockinfo[number]==9){
                    blockinfo[number]=-1;
                }
            }
        }
        else{
            blockinfo[number]=-1;
            blockvisible[number]=false;
        }
        // As in getotherposition, an entry whose player's userposition no longer names this cell
        // is deleted instead of shown.
        if(!(posuserid+"").equals("null") && !(posuserid+"").equals(userid+"")){
            if((userSnapshotposition.child(posuserid).getValue(String.class)+"").equals(blockbigx[number]+""+blockbigy[number]+blockxyposition[number])){
                blockother[number]=true;
            }
            else{
                blockother[number]=false;
                mapRef.child("positionxy").child(blockbigx[number]+"").child(blockbigy[number]+"").child(blockxyposition[number]+"").setValue(null);
            }
        }
        else{
            blockother[number]=false;
        }
        if(number==48){
            showmap();
        }
    }

    /**
     * Releases all three busy flags and rebuilds the grid adapter from the current arrays, passing
     * nowposition along with them.
     */
    private void showmap(){
        loading=false;
        loading2=false;
        loading3=false;
        gridView.setAdapter(new GridAdapter(this,blockinfo,blockvisible,nowposition,blockother));
    }

    /**
     * Opens the selected cell. It requires a selection, no load in progress, a hidden cell and a
     * playable number other than -1. loading3 then blocks input until the reload that checkaround2
     * starts reaches showmap. A hidden mine becomes 10 and scores as a blast (record 2), while any
     * other number is just revealed (record 0). Either way the cell records this player, and
     * record() starts the neighbourhood generation.
     */
    public void safe(View view) {
        if(nowposition!=-1&&!loading&&!loading2&&!loading3&&!blockvisible[nowposition]&&blockinfo[nowposition]!=-1) {
            loading3=true;
            if (blockinfo[nowposition] == 9) {
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("number").setValue(10);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("visible").setValue(true);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("player").setValue(userid);
                record(2);
            } else {
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("visible").setValue(true);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("player").setValue(userid);
                record(0);
            }
        }
    }
    /**
     * Flags the selected cell under the same conditions as safe. On a hidden mine the number
     * becomes 100+userid, shown through flags/<userid>, and scores as a correct flag (record 1).
     * Example: user 5 writes 105. On any other cell the flag is wrong, the cell is just revealed,
     * and record 3 applies the penalty.
     */
    public void flag(View view) {
        if(nowposition!=-1&&!loading&&!loading2&&!loading3&&!blockvisible[nowposition]&&blockinfo[nowposition]!=-1) {
            loading3=true;
            if (blockinfo[nowposition] == 9) {
                // checkdata reads this value back as a flag, because it is 100 or more.
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("number").setValue(100+userid);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("visible").setValue(true);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("player").setValue(userid);
                record(1);
            } else {
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("visible").setValue(true);
                mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").child("player").setValue(userid);
                record(3);
            }
        }
    }
    /**
     * Builds the 3×3 block neighbourhood centred on the block that holds the acted-on cell. The
     * four window blocks already cached fill four slots and the other five are read fresh. Once
     * all five arrive, checkaround2 receives the top-left block's coordinates. The four cases
     * follow which window block the cell is in.
     */
    private void checkaround(){
        getmapdataSnapshota=false;
        getmapdataSnapshotb=false;
        getmapdataSnapshotc=false;
        getmapdataSnapshotd=false;
        getmapdataSnapshote=false;
        //まず閲覧場所かを判断(bigxy)
        if(blockbigx[nowposition]==bigx&&blockbigy[nowposition]==bigy){//異なったらいろいろ変更
            mapdataSnapshot5=mapSnapshot1;
            mapdataSnapshot6=mapSnapshot2;
            mapdataSnapshot8=mapSnapshot3;
            mapdataSnapshot9=mapSnapshot4;
            mapRef.child((bigx -1) +"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot1 =snapshot;
                    getmapdataSnapshota=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx )+"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot2 =snapshot;
                    getmapdataSnapshotb=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 1) +"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot3 =snapshot;
                    getmapdataSnapshotc=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx -1) +"").child((bigy )+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot4 =snapshot;
                    getmapdataSnapshotd=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx -1) +"").child((bigy-1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot7 =snapshot;
                    getmapdataSnapshote=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        else if(blockbigx[nowposition]!=bigx&&blockbigy[nowposition]==bigy){
            // Cell in the right block (bigx+1,bigy): the window blocks fill slots 4, 5, 7 and 8,
            // and the top row at bigy+1 and the right column at bigx+2 are read.
            mapdataSnapshot4=mapSnapshot1;
            mapdataSnapshot5=mapSnapshot2;
            mapdataSnapshot7=mapSnapshot3;
            mapdataSnapshot8=mapSnapshot4;
            mapRef.child(bigx +"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot1 =snapshot;
                    getmapdataSnapshota=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 1) +"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot2 =snapshot;
                    getmapdataSnapshotb=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 2) +"").child((bigy+1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot3 =snapshot;
                    getmapdataSnapshotc=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx +2) +"").child((bigy )+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot6 =snapshot;
                    getmapdataSnapshotd=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx +2) +"").child((bigy - 1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot9 =snapshot;
                    getmapdataSnapshote=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        else if(blockbigx[nowposition]==bigx&&blockbigy[nowposition]!=bigy){
            // Cell in the lower block (bigx,bigy-1): the window blocks fill slots 2, 3, 5 and 6,
            // and the left column at bigx-1 and the bottom row at bigy-2 are read.
            mapdataSnapshot2=mapSnapshot1;
            mapdataSnapshot3=mapSnapshot2;
            mapdataSnapshot5=mapSnapshot3;
            mapdataSnapshot6=mapSnapshot4;
            mapRef.child((bigx -1) +"").child((bigy)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot1 =snapshot;
                    getmapdataSnapshota=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx - 1) +"").child((bigy-1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot4 =snapshot;
                    getmapdataSnapshotb=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx - 1) +"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot7 =snapshot;
                    getmapdataSnapshotc=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx ) +"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot8 =snapshot;
                    getmapdataSnapshotd=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx + 1) +"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot9 =snapshot;
                    getmapdataSnapshote=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        else{
            // Cell in the lower-right block: the window blocks fill slots 1, 2, 4 and 5, and the
            // right column at bigx+2 and the bottom row at bigy-2 are read, so slot 1 is (bigx,
            // bigy).
            mapdataSnapshot1=mapSnapshot1;
            mapdataSnapshot2=mapSnapshot2;
            mapdataSnapshot4=mapSnapshot3;
            mapdataSnapshot5=mapSnapshot4;
            mapRef.child((bigx+2)+"").child((bigy)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot3=snapshot;
                    getmapdataSnapshota=true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx+2)+"").child((bigy-1)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot6=snapshot;
                    getmapdataSnapshotb=true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx)+"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot7=snapshot;
                    getmapdataSnapshotc=true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx+1)+"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot8=snapshot;
                    getmapdataSnapshotd=true;
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            mapRef.child((bigx+2)+"").child((bigy-2)+"").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mapdataSnapshot9=snapshot;
                    getmapdataSnapshote=true;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        final Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Repeats the case test to pick slot 1's coordinates for checkaround2. Each target
                // equals the top-left block fetched or copied in the matching branch above.
                if(getmapdataSnapshota&&getmapdataSnapshotb&&getmapdataSnapshotc&&getmapdataSnapshotd&&getmapdataSnapshote) {
                    if (nowposition==-1) {//読み込みの間に移動されてたら
                        // alertnowposition still holds the index tapped before the reset, and it
                        // is looked up in the block arrays of the current window.
                        if(blockbigx[alertnowposition]==bigx&&blockbigy[alertnowposition]==bigy){
                            checkaround2(bigx-1,bigy+1,alertnowposition);
                        }
                        else if(blockbigx[alertnowposition]!=bigx&&blockbigy[alertnowposition]==bigy){
                            checkaround2(bigx,bigy+1,alertnowposition);
                        }
                        else if(blockbigx[alertnowposition]==bigx&&blockbigy[alertnowposition]!=bigy){
                            checkaround2(bigx-1,bigy,alertnowposition);
                        }
                        else{
                            checkaround2(bigx,bigy,alertnowposition);
                        }
                    }
                    else {
                        if (blockbigx[nowposition] == bigx && blockbigy[nowposition] == bigy) {
                            checkaround2(bigx - 1, bigy + 1, nowposition);
                        } else if (blockbigx[nowposition] != bigx && blockbigy[nowposition] == bigy) {
                            checkaround2(bigx, bigy + 1, nowposition);
                        } else if (blockbigx[nowposition] == bigx && blockbigy[nowposition] != bigy) {
                            checkaround2(bigx - 1, bigy, nowposition);
                        } else {
                            checkaround2(bigx, bigy, nowposition);
                        }
                    }
                }
                else{
                    handler.postDelayed(this,1);
                }
            }
        });
    }
    //選択したマスの周囲5*5の外周に地雷を配置し、周囲8マスの数字を計算して保存する
    private void checkaround2(final long bigx1, final long bigy1, int changenowposition) {
            // Lays the nine blocks out as one 18×18 board with index = row*18 + column, each block
            // taking a six-by-six band. checkbigx, checkbigy and checkxy record where each board
            // cell lives in the database, and -2 marks an absent number. bigx1 and bigy1 are slot
            // 1's block coordinates: moving right on the board adds to x, and moving down
            // subtracts from y.
            int[] checkdata = new int[324];
            long[] checkbigx = new long[324];
            long[] checkbigy = new long[324];
            int[] checkxy = new int[324];

            // One running cell counter per block. Because the board is filled row by row, each
            // block's counter visits its cells 0–35 in order.
            int i1 = 0, i2 = 0, i3 = 0, i4 = 0,i5=0,i6=0,i7=0,i8=0,i9=0;
            // Board index of the acted-on cell, found in the centre block (slot 5) by matching its
            // cell index.
            int mychange1 = -1;
            for (int i = 0; i < 324; i++) {
                // Columns 12–17 are the right block column, 6–11 the middle and 0–5 the left.
                // Indexes from 216 are the bottom block row (rows 12–17), and 108–215 the middle
                // one (rows 6–11).
                if (i % 18 >= 12) {//mapdataSnapshot3,6,9
                    if (i >= 216) {//mapdataSnapshot9
                        checkbigx[i] = bigx1 + 2;
                        checkbigy[i] = bigy1 - 2;
                        checkxy[i] = i6;
                        // Absence is detected through the "null" string and stored as -2, kept
                        // apart from a stored -1, which an earlier pass writes for a border cell
                        // that drew no mine.
                        if (("" + mapdataSnapshot9.child(i6 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot9.child(i6 + "").child("number").getValue(int.class);
                        }
                        i6++;
                    } else if (i >= 108) {//mapdataSnapshot6
                        checkbigx[i] = bigx1 + 2;
                        checkbigy[i] = bigy1 - 1;
                        checkxy[i] = i5;
                        if (("" + mapdataSnapshot6.child(i5 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot6.child(i5 + "").child("number").getValue(int.class);
                        }
                        i5++;
                    } else {//mapdataSnapshot3
                        checkbigx[i] = bigx1 + 2;
                        checkbigy[i] = bigy1;
                        checkxy[i] = i4;
                        if (("" + mapdataSnapshot3.child(i4 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot3.child(i4 + "").child("number").getValue(int.class);
                        }
                        i4++;
                    }
                } else if (i % 18 >= 6) {//mapdataSnapshot2,5,8
                    if (i >= 216) {//mapdataSnapshot8
                        checkbigx[i] = bigx1 + 1;
                        checkbigy[i] = bigy1 - 2;
                        checkxy[i] = i7;
                        if (("" + mapdataSnapshot8.child(i7 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot8.child(i7 + "").child("number").getValue(int.class);
                        }
                        i7++;
                    } else if (i >= 108) {//mapdataSnapshot5
                        checkbigx[i] = bigx1 + 1;
                        checkbigy[i] = bigy1 - 1;
                        checkxy[i] = i3;
                        // Only the centre block is searched, since the acted-on cell always lies
                        // in slot 5.
                        if (i3 == blockxyposition[changenowposition]) {
                            mychange1 = i;
                        }
                        if (("" + mapdataSnapshot5.child(i3 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot5.child(i3 + "").child("number").getValue(int.class);
                        }
                        i3++;
                    } else {//mapdataSnapshot2
                        checkbigx[i] = bigx1 + 1;
                        checkbigy[i] = bigy1;
                        checkxy[i] = i2;
                        if (("" + mapdataSnapshot2.child(i2 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot2.child(i2 + "").child("number").getValue(int.class);
                        }
                        i2++;
                    }
                } else {//mapdataSnapshot1,4,7
                    if (i >= 216) {//mapdataSnapshot7
                        checkbigx[i] = bigx1;
                        checkbigy[i] = bigy1 - 2;
                        checkxy[i] = i8;
                        if (("" + mapdataSnapshot7.child(i8 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot7.child(i8 + "").child("number").getValue(int.class);
                        }
                        i8++;
                    } else if (i >= 108) {//mapdataSnapshot4
                        checkbigx[i] = bigx1;
                        checkbigy[i] = bigy1 - 1;
                        checkxy[i] = i9;
                        if (("" + mapdataSnapshot4.child(i9 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot4.child(i9 + "").child("number").getValue(int.class);
                        }
                        i9++;
                    } else {//mapdataSnapshot1
                        checkbigx[i] = bigx1;
                        checkbigy[i] = bigy1;
                        checkxy[i] = i1;
                        if (("" + mapdataSnapshot1.child(i1 + "").child("number").getValue(int.class)).equals("null")) {
                            checkdata[i] = -2;
                        } else {
                            checkdata[i] = mapdataSnapshot1.child(i1 + "").child("number").getValue(int.class);
                        }
                        i1++;
                    }
                }
                // The generation runs once the whole board is filled, inside the last pass of the
                // loop.
                if (i == 323) {
                    // Two rows up (2×18) and two columns left of the acted-on cell is the 5×5
                    // square's top-left. Example: cell 0 of the centre block is board index 6*18+6
                    // = 114, so start18 = 76, which is row 4, column 4. The centre block spans
                    // rows and columns 6–11, so the square and its inner ring's neighbours always
                    // stay on the board.
                    int start18 = mychange1 - 18 - 18 - 2;
                    int now = start18;
                    for (int i2_5x5 = 0; i2_5x5 < 25; i2_5x5++) {
                        // Steps through the 5×5 square row by row: +1 within a row, and +14 (18 −
                        // 4) from a row's last cell to the next row's first.
                        if (i2_5x5 % 5 == 0 && i2_5x5 != 0) {
                            now += 14;
                        } else if (i2_5x5 != 0) {
                            now += 1;
                        }
                        // These sixteen indexes are the square's border, the cells two steps away
                        // from the acted-on one.
                        if (i2_5x5 == 0 || i2_5x5 == 1 || i2_5x5 == 2 || i2_5x5 == 3 || i2_5x5 == 4 || i2_5x5 == 5 || i2_5x5 == 9 || i2_5x5 == 10 || i2_5x5 == 14 || i2_5x5 == 15 || i2_5x5 == 19 || i2_5x5 == 20 || i2_5x5 == 21 || i2_5x5 == 22 || i2_5x5 == 23 || i2_5x5 == 24) {
                            if (checkdata[now] == -2) {//5*5の調べる場所の範囲内のみ、たまたま空白の場合は爆弾の設置を決める
                                // Each absent border cell becomes a mine with probability 1/3
                                // (nextInt(3) == 0) and is stored as 9, otherwise as -1. Neither
                                // write adds visible, so checkdata shows both as -1 until a later
                                // pass around them.
                                int judge=random.nextInt(3);
                                if (judge==0) {
                                    // Updating the local board as well lets the counts below see
                                    // this new mine.
                                    checkdata[now] = 9;

                                    mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("number").setValue(9);
                                } else {
                                    mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("number").setValue(-1);
                                }
                            }
                            // After the last border cell, the same walk restarts from start18 to
                            // reach the inner ring.
                            if (i2_5x5 == 24) {
                                now = start18;
                                int i3_3x3 = 0;
                                // Stops after index 18, the last inner-ring cell, because 19–24
                                // form the bottom border row already handled.
                                for (; i3_3x3 < 19; i3_3x3++) {
                                    if (i3_3x3 % 5 == 0 && i3_3x3 != 0) {
                                        now += 14;
                                    } else if (i3_3x3 != 0) {
                                        now += 1;
                                    }
                                    // Indexes 6, 7, 8, 11, 13, 16, 17 and 18 are the eight cells
                                    // around the centre (12), and the centre itself is left as it
                                    // is.
                                    if (i3_3x3 == 6 || i3_3x3 == 7 || i3_3x3 == 8 || i3_3x3 == 11 || i3_3x3 == 13 || i3_3x3 == 16 || i3_3x3 == 17 || i3_3x3 == 18) {
                                        if (checkdata[now] == -1) {//地雷がない場合は周りの地雷の数を数える
                                            // Counts the eight board neighbours (±1 for left and
                                            // right, ±17/18/19 for the cells in the rows above and
                                            // below) that hold 9, 10 or a flag of 100 or more. It
                                            // then stores the count and a visible=false child,
                                            // which makes the cell playable. Only cells still at
                                            // -1 are counted, so numbers already stored are kept.
                                            long minesaround = 0;
                                            if (checkdata[now - 19] == 9 || checkdata[now - 19] == 10 || checkdata[now - 19] >= 100) {
                                                minesaround = 1;
                                            }
                                            if (checkdata[now - 18] == 9 || checkdata[now - 18] == 10 || checkdata[now - 18] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            if (checkdata[now - 17] == 9 || checkdata[now - 17] == 10 || checkdata[now - 17] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            if (checkdata[now - 1] == 9 || checkdata[now - 1] == 10 || checkdata[now - 1] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            if (checkdata[now + 1] == 9 || checkdata[now + 1] == 10 || checkdata[now +1] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            if (checkdata[now + 17] == 9 || checkdata[now + 17] == 10 || checkdata[now + 17] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            if (checkdata[now + 18] == 9 || checkdata[now + 18] == 10 || checkdata[now + 18] >= 100) {
                                                minesaround = minesaround + 1;
                                            }
                                            // Both branches write the same count. The only
                                            // difference is the increment for the last neighbour.
                                            if (checkdata[now + 19] == 9 || checkdata[now + 19] == 10 || checkdata[now + 19] >= 100) {
                                                minesaround = minesaround + 1;
                                                mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("number").setValue(minesaround);
                                            } else {
                                                mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("number").setValue(minesaround);
                                            }
                                            mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("visible").setValue(false);
                                            // Index 18 is always a ring cell and always reaches
                                            // one of these three branches, so each call starts
                                            // exactly one reload, after all the ring's writes have
                                            // been issued.
                                            if(i3_3x3==18) {
                                                getpremapdata();
                                            }
                                        }
                                        else if(checkdata[now]==9){
                                            // A ring mine gets visible=false, which turns it from
                                            // a masked -1 into a playable 9 on the next load.
                                            mapRef.child(checkbigx[now] + "").child(checkbigy[now] + "").child(checkxy[now] + "").child("visible").setValue(false);
                                            if(i3_3x3==18) {
                                                getpremapdata();
                                            }
                                        }
                                        else{
                                            if(i3_3x3==18) {
                                                getpremapdata();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Shows who revealed the selected cell. It reads the cell live from the database rather than
     * from the cached arrays, and for a revealed cell with a player id it reads the whole users
     * tree to find that player's name. A missing player or the name "unknown" gives a no-data
     * toast, and an unrevealed cell gives an unexplored toast.
     */
    public void info(View view) {
        if(nowposition!=-1){
        mapRef.child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot mapSnapshot) {
                // Comparing the stringified Boolean with "true" also treats a missing visible
                // child as unrevealed.
                if((mapSnapshot.child("visible").getValue(Boolean.class)+"").equals("true")){
                    if((mapSnapshot.child("player").getValue(Integer.class)+"").equals("null")){
                        if(language==0){
                        toast("情報はありません");
                        }
                        else if(language==1){
                            toast("No data");
                        }
                    }
                    else{
                        founduserid=mapSnapshot.child("player").getValue(Integer.class);
                        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot userSnapshot) {
                                if((userSnapshot.child(founduserid+"").child("name").getValue(String.class)+"").equals("unknown")){
                                    if(language==0){
                                    toast("情報はありません");
                                    }
                                    else if(language==1){
                                        toast("No data");
                                    }
                                }
                                else{
                                    if(language==0) {
                                    toast(userSnapshot.child(founduserid+"").child("name").getValue(String.class) + "さんが開拓しました");
                                    }
                                    else if(language==1){
                                        toast(userSnapshot.child(founduserid+"").child("name").getValue(String.class) + " pioneered here.");
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                }
                else{
                    if(language==0) {
                        toast("未開拓");
                    }
                    else if(language==1){
                        toast("Unexplored");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });}
    }

    /**
     * Opens a dialog with a numeric field. The positive button jumps to another player's last
     * published cell, the negative one scans for an unused block, and the neutral one only closes
     * the dialog.
     */
    public void teleport(View view) {
        final EditText editname=new EditText(this);
        editname.setInputType(InputType.TYPE_CLASS_NUMBER);
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setView(editname);
        String dialogtitle="テレポート";
        String text="あなたのUSERID:"+userid+"\n「ランダムに飛ぶ」より未開拓地にランダムに飛べます。\n下のUSERID入力欄に座標を入力後、「プレイヤーに飛ぶ」より指定したプレイヤーがいるところに飛べます。\n詰んでしまった場合、「0」を入力！";
        String button1="プレイヤーに飛ぶ";
        String button2="ランダムに飛ぶ";
        String button3="閉じる";
        if(language==1){
                dialogtitle="Teleport";
                text="Your USER ID:"+userid+"\nYou can teleport to unexplored square from RANDOM.\nAfter entering USER ID that you want to teleport to, you can teleport to the square where the player is playing by FLY TO PLAYER\nEnter 0 if you're lost.";
                button1="FLY TO PLAYER";
                button2="RANDOM";
                button3="CLOSE";
        }
        builder.setTitle(dialogtitle);
        builder.setMessage(text);
        builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty input is refused. Ten or more digits are refused before parsing, which
                // keeps Integer.parseInt within int range, since nine digits top out at
                // 999,999,999.
                if(editname.length()==0){
                    if(language==0) {
                    toast("入力してください");
                    }
                    else if(language==1){
                        toast("Enter something");
                    }
                }
                else if(editname.length()>=10){
                    if(language==0) {
                        toast("存在しません");
                    }
                    else if(language==1){
                        toast("Doesn't exist!");
                    }
                }
                else{
                    gouserid=Integer.parseInt(editname.getText().toString());
                    mapRef.child("perfectposition").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            // perfectposition/<id> holds the block and cell that player last
                            // tapped, as written in onItemClick, and a missing bigx means there is
                            // no such player.
                            if(!(snapshot.child(""+gouserid).child("bigx").getValue(long.class)+"").equals("null")){
                                // Listeners are detached while bigx/bigy still name the old window
                                // and reattached after they change, because listen() derives its
                                // four blocks from those fields. The target cell becomes the
                                // window's top-left.
                                listen(false);
                                bigx=snapshot.child(""+gouserid).child("bigx").getValue(long.class);
                                bigy=snapshot.child(""+gouserid).child("bigy").getValue(long.class);
                                xyposition=snapshot.child(""+gouserid).child("xyposition").getValue(int.class);
                                data.edit().putLong("bigx", bigx).putLong("bigy", bigy).putInt("xyposition", xyposition).apply();
                                listen(true);
                                getpremapdata();
                            }
                            else{
                                if(language==0) {
                                    toast("存在しません！");
                                }
                                else if(language==1){
                                    toast("Unknown player");
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }
        });
        builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The scan starts at the current block column and keeps the current bigy.
                searchteleport(bigx);
            }
        });
        builder.setNeutralButton(button3, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
                builder.show();
    }
    /**
     * Steps east one block at a time from ibigx along the current bigy, one read per step, until
     * it finds a block whose cell 14 has no number. The window is then placed with that block as
     * its right half, at bigx = ibigx-1 with top-left cell 0. Example: if blocks 3 and 4 have cell
     * 14 set and block 5 does not, a scan from 3 ends with bigx = 4.
     */
    private void searchteleport(final long ibigx){
        mapRef.child(ibigx+"").child(bigy+"").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Each step recurses from inside the read callback, so the scan keeps reading
                // blocks until it finds one without this cell's number.
                if((snapshot.child("14").child("number").getValue(int.class)+"").equals("null")){
                    listen(false);
                    bigx=ibigx-1;
                    xyposition=0;
                    data.edit().putLong("bigx", bigx).putInt("xyposition", xyposition).apply();
                    listen(true);
                    getpremapdata();
                }
                else{
                    searchteleport(ibigx+1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    //今いる4ブロックのリスナーを付ける(true)か外す(false)
    private void listen(boolean on){
        // The four blocks are x in bigx..bigx+1 and y in bigy-1..bigy, the same blocks the window
        // reads, so callers detach before changing bigx/bigy and attach afterwards. The positionxy
        // listener is touched only when lesslag is off.
        for(long x=bigx;x<=bigx+1;x++){
            for(long y=bigy-1;y<=bigy;y++){
                if(on){
                    mapRef.child(x+"").child(y+"").addChildEventListener(childEventListener);
                }else{
                    mapRef.child(x+"").child(y+"").removeEventListener(childEventListener);
                }
                if(!lesslag&&on){
                    mapRef.child("positionxy").child(x+"").child(y+"").addChildEventListener(childEventListener2);
                }else if(!lesslag){
                    mapRef.child("positionxy").child(x+"").child(y+"").removeEventListener(childEventListener2);
                }
            }
        }
    }
    /**
     * Scores an action and refreshes the score line: 0 is a safe open (+1), 1 a correct flag (+2),
     * 2 an opened mine (-5) and 3 a wrong flag (-5), while any other value only displays the
     * score. It reads the whole users tree, takes this season's five counters for userid, writes
     * the updated counter and score, and shows the new total.
     */
    private void record(int number){
        // safe() and flag() guarantee that nowposition is set here, and checkaround indexes the
        // block arrays with it immediately.
        if(number>=0&&number<=3){
            checkaround();
        }
        // Stored in a field because the callback below runs later and reads whatever value the
        // field holds at that time.
        recordnumber=number;
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot userSnapshot) {
                long totalscore=0,totalsafe = 0,totalsafeflag = 0,totaldanger = 0,totaldangerflag = 0;
                // A missing score means this season has no record yet. Example: season 3 keeps its
                // counters under users/<userid>/season3.
                if(!(userSnapshot.child(userid+"").child("season"+season).child("score").getValue(long.class)+"").equals("null")) {
                    totalscore=userSnapshot.child(userid+"").child("season"+season).child("score").getValue(long.class);
                    totalsafe=userSnapshot.child(userid+"").child("season"+season).child("safe").getValue(long.class);
                    totalsafeflag=userSnapshot.child(userid+"").child("season"+season).child("safeflag").getValue(long.class);
                    totaldanger=userSnapshot.child(userid+"").child("season"+season).child("danger").getValue(long.class);
                    totaldangerflag=userSnapshot.child(userid+"").child("season"+season).child("dangerflag").getValue(long.class);
                }
                else{
                    // First record of this season: all five counters are created at zero, and the
                    // branches below then overwrite one counter and the score.
                    userRef.child(userid+"").child("season"+season).child("score").setValue(0);
                    userRef.child(userid+"").child("season"+season).child("safe").setValue(0);
                    userRef.child(userid+"").child("season"+season).child("safeflag").setValue(0);
                    userRef.child(userid+"").child("season"+season).child("danger").setValue(0);
                    userRef.child(userid+"").child("season"+season).child("dangerflag").setValue(0);
                    totalscore=0;
                }
                // Counts every recorded call in a local preference, including record(-1) on load.
                // A negative stored value stops the counting.
                if(data.getInt("questionexplored",0)>=0){
                    data.edit().putInt("questionexplored",data.getInt("questionexplored",0)+1).apply();
                }
                if(recordnumber==0) {//掘ったばっかり
                    userRef.child(userid+"").child("season"+season).child("safe").setValue(totalsafe+1);
                    userRef.child(userid+"").child("season"+season).child("score").setValue(totalscore+1);
                    if(language==0) {
                        logtext.setText("ログ:安全に開拓できた！(+1)");
                    }
                    else if(language==1){
                        logtext.setText("Log:Safe(+1)");
                    }
                    // totalscore is updated locally so the label below shows the new value without
                    // another read.
                    totalscore=totalscore+1;
                }
                else if(recordnumber==1) {//地雷に旗を立てた
                    userRef.child(userid+"").child("season"+season).child("safeflag").setValue(totalsafeflag+1);
                    userRef.child(userid+"").child("season"+season).child("score").setValue(totalscore+2);
                    if(language==0) {
                        logtext.setText("ログ:地雷を発見できた！(+2)");
                    }
                    else if(language==1){
                        logtext.setText("Log:Safe Flag(+2)");
                    }
                    totalscore=totalscore+2;
                }
                else if(recordnumber==2){
                    userRef.child(userid+"").child("season"+season).child("danger").setValue(totaldanger+1);
                    userRef.child(userid+"").child("season"+season).child("score").setValue(totalscore-5);
                    if(language==0) {
                        logtext.setText("ログ:地雷が爆発した...(-5)");
                    }
                    else if(language==1){
                        logtext.setText("Log:Boom!(-5)");
                    }
                    totalscore=totalscore-5;
                }
                else if(recordnumber==3){
                    userRef.child(userid+"").child("season"+season).child("dangerflag").setValue(totaldangerflag+1);
                    userRef.child(userid+"").child("season"+season).child("score").setValue(totalscore-5);
                    if(language==0) {
                        logtext.setText("ログ:地雷は見つからなかった(-5)");
                    }
                    else if(language==1){
                        logtext.setText("Log:No landmine(-5)");
                    }
                    totalscore=totalscore-5;
                }
                else{
                    // For record(-1) the English log line is reset to "Log:", while the Japanese
                    // log text is left as it was.
                    if(language==1) {
                     logtext.setText("Log:");
                    }
                }
                if(language==0) {
                    scoretext.setText("スコア:" + totalscore);
                }
                else if(language==1){
                    scoretext.setText("Score:"+totalscore);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }//season,safe,danger,safeflag,dangerflag,score,
    /**
     * Selects a tapped cell when nothing is loading. Unless lesslag is on, it publishes the
     * player's position three ways: userposition as the joined string that other clients compare
     * against, positionxy at the cell with this userid, and perfectposition with the numeric
     * fields that teleport reads. The previous positionxy entry is not cleared here, and other
     * clients drop it once userposition stops matching.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(!loading3&&!loading2&&!loading) {
            nowposition=position;//選択場所を保存
            alertnowposition=nowposition;
            nowbigx = blockbigx[nowposition];//選択ブロックのbigxを保存
            nowbigy = blockbigy[nowposition];//選択ブロックのbigyを保存
            nowxyposition = blockxyposition[nowposition];//選択ブロックのxyを保存
            //プレイヤーの場所情報を更新
            if (!lesslag){
                // The string joins bigx, bigy and the cell index with no separator. Example: block
                // (2,-1), cell 7 gives "2-17", and getotherposition and checkdata2 rebuild the
                // same string to test an entry.
                mapRef.child("userposition").child(userid+"").setValue(blockbigx[nowposition]+""+blockbigy[nowposition]+""+blockxyposition[nowposition]);
                mapRef.child("positionxy").child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").setValue(userid);
                mapRef.child("perfectposition").child(userid+"").child("bigx").setValue(blockbigx[nowposition]);
                mapRef.child("perfectposition").child(userid+"").child("bigy").setValue(blockbigy[nowposition]);
                mapRef.child("perfectposition").child(userid+"").child("xyposition").setValue(blockxyposition[nowposition]);
            }
            showmap();
        }
    }

    /**
     * Reads versions/data once and leaves for FirstActivity when the value is anything other than
     * 6.
     */
    private void checkupdate() {
        versionRef.child("data").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.getValue(int.class)!=6){
                    gotofirst();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Starts FirstActivity from the application context.
     */
    private void gotofirst() {
        Intent goIntent=new Intent(getApplicationContext(),FirstActivity.class);
        startActivity(goIntent);
    }

    public void up(View view) {//移動(ローカルデータ更新とbigxyを動かして、リスナーを付け替える)
        if(!loading3&&!loading2&&!loading) {
            // In the top row (index 0–5) the window moves into the block above: the cell moves to
            // the same column in row 5 (+30) and bigy grows by one. Example: 3 becomes 33. The old
            // bottom block row, now at bigy-2, loses its listeners and the new top row at bigy
            // gains them. Moves inside the block keep the same four blocks and need no listener
            // change.
            if (xyposition - 6 <= -1) {
                xyposition = xyposition + 6 * 5;
                bigy = bigy + 1;
                data.edit().putLong("bigy", bigy).apply();
                data.edit().putInt("xyposition", xyposition).apply();
                mapRef.child(bigx + "").child((bigy - 2) + "").removeEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child((bigy - 2) + "").removeEventListener(childEventListener);
                mapRef.child(bigx + "").child(bigy + "").addChildEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child(bigy + "").addChildEventListener(childEventListener);
                if(!lesslag) {
                    mapRef.child("positionxy").child(bigx + "").child((bigy - 2) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child((bigy - 2) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child(bigx + "").child(bigy + "").addChildEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child(bigy + "").addChildEventListener(childEventListener2);
                }
            } else {
                xyposition = xyposition - 6;
                data.edit().putInt("xyposition", xyposition).apply();
            }
            // Every move clears the selection and reloads the window from the database.
            nowposition = -1;
            getpremapdata();
        }
    }
    /**
     * Watches the window's blocks, and any changed cell triggers a full reload when nothing is
     * loading. onChildAdded is empty, so attaching the listener, which reports every existing cell
     * as added, causes no reload, and neither does the first creation of a cell.
     */
    ChildEventListener childEventListener=new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if(!loading&&!loading2&&!loading3) {//checkaround以外
                getpremapdata();
            }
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
    };
    /**
     * Watches positionxy for the window's blocks. Added or changed entries refresh only the
     * occupant markers through getpreotherposition. Removals are ignored, so a departed player's
     * marker disappears only at the next refresh that finds the entry gone or stale.
     */
    ChildEventListener childEventListener2=new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            if(!lesslag&&!loading&&!loading2&&!loading3)
            getpreotherposition();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            if(!lesslag&&!loading&&!loading2&&!loading3)
            getpreotherposition();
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
    };
    /**
     * In column 5 the window moves one block right: the cell becomes column 0 of the same row (-5)
     * and bigx grows by one. Example: 11 becomes 6. Listeners move from the column at bigx-1 to
     * the new column at bigx+1.
     */
    public void right(View view) {
        if(!loading3&&!loading2&&!loading) {
            if ((xyposition + 1) % 6 == 0) {
                xyposition = xyposition - 5;
                bigx = bigx + 1;
                data.edit().putLong("bigx", bigx).apply();
                data.edit().putInt("xyposition", xyposition).apply();
                mapRef.child((bigx - 1) + "").child(bigy + "").removeEventListener(childEventListener);
                mapRef.child((bigx - 1) + "").child((bigy - 1) + "").removeEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child(bigy + "").addChildEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child((bigy - 1) + "").addChildEventListener(childEventListener);
                if(!lesslag) {
                    mapRef.child("positionxy").child((bigx - 1) + "").child(bigy + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx - 1) + "").child((bigy - 1) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child(bigy + "").addChildEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child((bigy - 1) + "").addChildEventListener(childEventListener2);
                }
            } else {
                xyposition = xyposition + 1;
                data.edit().putInt("xyposition", xyposition).apply();
            }
            nowposition = -1;
            getpremapdata();
        }
    }

    /**
     * In the bottom row (30–35) the window moves one block down: the cell index drops by 30 and
     * bigy shrinks by one. Example: 33 becomes 3. Listeners move from the row at bigy+1 to the new
     * row at bigy-1.
     */
    public void down(View view) {
        if(!loading3&&!loading2&&!loading) {
            if (xyposition + 6 >= 36) {
                xyposition = xyposition - 6 * 5;
                bigy = bigy - 1;
                data.edit().putLong("bigy", bigy).apply();
                data.edit().putInt("xyposition", xyposition).apply();
                mapRef.child(bigx + "").child((bigy + 1) + "").removeEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child((bigy + 1) + "").removeEventListener(childEventListener);
                mapRef.child(bigx + "").child((bigy - 1) + "").addChildEventListener(childEventListener);
                mapRef.child((bigx + 1) + "").child((bigy - 1) + "").addChildEventListener(childEventListener);
                if(!lesslag) {
                    mapRef.child("positionxy").child(bigx + "").child((bigy + 1) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child((bigy + 1) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child(bigx + "").child((bigy - 1) + "").addChildEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 1) + "").child((bigy - 1) + "").addChildEventListener(childEventListener2);
                }
            } else {
                xyposition = xyposition + 6;
                data.edit().putInt("xyposition", xyposition).apply();
            }
            nowposition = -1;
            getpremapdata();
        }
    }

    /**
     * In column 0 the window moves one block left: the cell index grows by 5 and bigx shrinks by
     * one. Example: 6 becomes 11. Listeners move from the column at bigx+2 to the new column at
     * bigx.
     */
    public void left(View view) {
        if(!loading3&&!loading2&&!loading) {
            if (xyposition % 6 == 0) {
                xyposition = xyposition + 5;
                bigx = bigx - 1;
                data.edit().putLong("bigx", bigx).apply();
                data.edit().putInt("xyposition", xyposition).apply();
                mapRef.child((bigx + 2) + "").child(bigy + "").removeEventListener(childEventListener);
                mapRef.child((bigx + 2) + "").child((bigy - 1) + "").removeEventListener(childEventListener);
                mapRef.child(bigx + "").child(bigy + "").addChildEventListener(childEventListener);
                mapRef.child(bigx + "").child((bigy - 1) + "").addChildEventListener(childEventListener);
                if(!lesslag) {
                    mapRef.child("positionxy").child((bigx + 2) + "").child(bigy + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child((bigx + 2) + "").child((bigy - 1) + "").removeEventListener(childEventListener2);
                    mapRef.child("positionxy").child(bigx + "").child(bigy + "").addChildEventListener(childEventListener2);
                    mapRef.child("positionxy").child(bigx + "").child((bigy - 1) + "").addChildEventListener(childEventListener2);
                }
            } else {
                xyposition = xyposition - 1;
                data.edit().putInt("xyposition", xyposition).apply();
            }
            nowposition = -1;
            getpremapdata();
        }
    }

    /**
     * Opens MenuActivity, the same target as the hardware back key below.
     */
    public void back(View view) {
        Intent menuIntent =new Intent(getApplicationContext(), MenuActivity.class);
        startActivity(menuIntent);
    }

    /**
     * Cancels the toast held in the static field, so a new message replaces it at once.
     */
    public void toast(String text){
        if(t!=null){
            t.cancel();
        }
        t=Toast.makeText(this,text,Toast.LENGTH_SHORT);
        t.show();
    }
    /**
     * Back opens MenuActivity and returns true, so the default back handling does not run. Other
     * keys return false and fall through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent menuIntent=new Intent(getApplicationContext(),MenuActivity.class);
            startActivity(menuIntent);
            return true;
        }
        return false;
    }
    /**
     * Removes this player's positionxy marker for a still-selected cell and detaches the block,
     * position and version listeners. The userposition and perfectposition entries stay in place.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(nowposition!=-1){
        mapRef.child("positionxy").child(blockbigx[nowposition]+"").child(blockbigy[nowposition]+"").child(blockxyposition[nowposition]+"").setValue(null);}
        listen(false);
        versionRef.removeEventListener(childEventListener3);
    }

    /**
     * Checks the version, then attaches the version listener and the four-block listeners, the
     * same set that onPause removes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkupdate();
        versionRef.addChildEventListener(childEventListener3);
        listen(true);
    }
    /**
     * Any change to a child of versions is treated as a lost connection: a "connection lost" toast
     * in Japanese, then FirstActivity.
     */
    ChildEventListener childEventListener3=new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            toast("接続が切れました");
            gotofirst();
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
    };
}
