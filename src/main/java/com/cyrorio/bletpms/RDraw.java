/*
 * Custom Android View that draws a tire-pressure monitoring interface on a fixed 2560x1440 design
 * canvas and hit-tests touches in that same space, mapping every coordinate to the real view size
 * at draw time. Outside code feeds it through setters: tire texts, gauge readings, raw codes, BLE
 * strings, log lines and RSSI/delay samples, plus push buttons and radio groups registered by
 * index. onDraw picks one page renderer by guiPage. setgui also installs two filter strings where
 * a '-' at position i enables button or radio group i on that page, and the drawing and hit-test
 * methods both read them, so a button is clickable only on pages where it is drawn. The car layout
 * is recomputed only when the view size changes, and all pages share one Paint, so each renderer
 * sets style, color and size before drawing.
 */
package com.cyrorio.bletpms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

public class RDraw extends View {
    /**
     * Sizes every table from the limits below, loads all bitmaps once and ends on page 0.
     * setgui(0) has to run here because the hit tests and ManageRegButtons call charAt on
     * filtregbtns/filtradgrps, which would otherwise still be null.
     */
    public RDraw(Context context){
        super(context);
        int i;

        // Config
        maxicons=7;
        // Limits for the tables built below: 60 push buttons of 9 ints each, 5 radio groups of 18
        // ints, 25 items per group, 17 log lines, 4 tires with 8 text values each, 3 tire colors
        // and 100 graph samples.
        maxregbtns=60;
        maxregbtnelts=9;
        maxradgrps=5;
        maxradbtnelts=18;
        maxradbtns=25;
        maxlogs=17;
        maxtires=4;
        maxvalues=8;
        maxtirecols=3;
        maxgraph=100;

        // Global Parameters
        BLK=Color.rgb(  0,  0,  0); WHI=Color.rgb(255,255,255);
        RED=Color.rgb(255,  0,  0); GRN=Color.rgb(  0,255,  0);
        BLU=Color.rgb(  0,  0,255); CYA=Color.rgb(  0,255,255);
        MAG=Color.rgb(255,  0,255); YEL=Color.rgb(255,255,  0);
        MAR=Color.rgb(128,  0,  0); DGR=Color.rgb(  0,128,  0);
        NAV=Color.rgb(  0,  0,128); TEA=Color.rgb(  0,128,128);
        PLE=Color.rgb(128,  0,128); OLI=Color.rgb(128,128,  0);
        SGR=Color.rgb(  0,255,128); COR=Color.rgb(100,149,237);
        SAL=Color.rgb(250,128,114); VIO=Color.rgb(128,  0,255);
        ONG=Color.rgb(255,128,  0); PNK=Color.rgb(255,105,180);
        BRO=Color.rgb(165, 42, 42); GRY=Color.rgb(128,128,128);
        SIL=Color.rgb(192,192,192);
        // Palette indexed by the color numbers passed in for buttons, radio groups and log lines,
        // so those numbers must be 0..22; index 15 is the car-page background.
        Col=new int[]{BLK,WHI,RED,GRN,BLU,CYA,MAG,
                      YEL,MAR,DGR,NAV,TEA,PLE,OLI,
                      SGR,COR,SAL,VIO,ONG,PNK,BRO,
                      GRY,SIL};

        // Status texts are indexed by code minus 0xE0: codes 0xE0..0xEF use entries 0..15 and
        // 0xF0..0xFF use entries 16..31, so 0xF4 selects entry 20; there is no entry for codes
        // above 0xFF.
        statuserror=new String[]{"Parking",   //   0
                                 "Motion",    //   1
                                 "Reserved",  //   2
                                 "Reserved",  //   3
                                 "Reserved",  //   4

                                 "T<0degC",         //   5
                                 "T>85degC",        //   6
                                 "T rise>5degC",    //   7
                                 "T rise<5degC",    //   8
                                 "2.1V<Bat<2.3V",   //   9
                                 "2.3V<Bat<2.4V",   //  10
                                 "2.4V<Bat<2.5V",   //  11
                                 "V drop>100mV",   //  12
                                 "V rise>100mV",   //  13
                                 "P drop>10%",   //  14
                                 "P rise>10%",   //  15

                                 "FXTH High T",   //  0xF0  16
                                 "FXTH Low T",    //  0xF1  17
                                 "FXTH High P",   //  0xF2  18
                                 "FXTH Low P",    //  0xF3  19
                                 "FXTH Low Batt", //  0xF4  20
                                 "FXTH ID0 fail", //  0xF5  21
                                 "FXTH ID1 fail", //  0xF6  22
                                 "FXTH ID2 fail", //  0xF7  23
                                 "FXTH ID3 fail", //  0xF8  24
                                 "FXTH ID4 fail", //  0xF9  25
                                 "FXTH ID5 fail", //  0xFA  26
                                 "FXTH fail",     //  0xFB  27
                                 "MKW High T",    //  0xFC  28
                                 "MKW Low Batt",  //  0xFD  29
                                 "Reserved",     //  0xFE  30
                                 "Reserved"};    //  0xFF  31

        // Names indexed directly by the dev value; ShowInfo looks one up only when dev is at most
        // 21 and prints unknown otherwise.
        devicename=new String[]{"FXTH870000",       // 0x00    0
                                "FXTH870502DT1",    // 0x01    1
                                "FXTH870511DT1",    // 0x02    2
                                "FXTH8705026T1",    // 0x03    3
                                "FXTH8705116T1",    // 0x04    4
                                "FXTH8705126T1",    // 0x05    5

                                "FXTH870902DT1",    // 0x06    6
                                "FXTH870911DT1",    // 0x07    7

                                "FXTH871502DT1",    // 0x08    8
                                "FXTH871511DT1",    // 0x09    9
                                "FXTH8715026T1",    // 0x0A   10
                                "FXTH8715116T1",    // 0x0B   11

                                "FXTH87EG02DT1",    // 0x0C   12
                                "FXTH87EG11DT1",    // 0x0D   13
                                "FXTH87EG026T1",    // 0x0E   14
                                "FXTH87EG116T1",    // 0x0F   15
                                "FXTH87EG126T1",    // 0x10   16

                                "FXTH87EH02DT1",    // 0x11   17
                                "FXTH87EH11DT1",    // 0x12   18
                                "FXTH87EH026T1",    // 0x13   19
                                "FXTH87EH116T1",    // 0x14   20
                                "FXTH87EH126T1"};   // 0x15   21

        // Design-space size. Every layout constant and hit-test range in this class is in these
        // units; scaleX/scaleY map them to pixels and tx/ty map back.
        XX=2560;
        YY=1440;
        // Two letters per tire index, read with substring(tire*2, tire*2+2): 0 gives LF, 1 RF, 2
        // LR, 3 RR.
        tires="LFRFLRRR";
        dupmaxdevices=8;
        // The old size starts at a placeholder, so the first onDraw at any other size sees a
        // change and runs CalculateScreenPositions.
        paint= new Paint(); oldsW=100; oldsH=100;
        sH=100; sW=100;

        regbtn=new int[maxregbtns][maxregbtnelts];
        sregbtn=new String[maxregbtns];
        radgrp=new int[maxradgrps][maxradbtnelts];
        sradgrp=new String[maxradgrps];
        radsel=new int[maxradgrps][maxradbtns];
        sradbtn=new String[maxradgrps][maxradbtns];
        slog=new String[maxlogs];
        clog=new int[maxlogs];
        advpkt=new String[dupmaxdevices];
        bdrssi=new int[dupmaxdevices];
        dupbdnam=new String[dupmaxdevices];
        foundtire=new boolean[maxtires];
        tirecol=new int[maxtires];

        // Tires start hidden with color 0, the green bitmap, until setfoundtire and setvalues
        // report them.
        for (i=0; i<maxtires; i++){ foundtire[i]=false; tirecol[i]=0; }

        // Initialize drawing state
        recf=new RectF();
        // mtn comes from setmtn and selreg from testregbuttons. Together they decide which button
        // ManageRegButtons outlines thickly, and mtn==2 turns on the hit-test log line.
        mtn=-1; selreg=-1; // Mouse Action States
        mainview=0;        // TPMS main values: alarm, info, pres, temp, batt, accel
        datatype=0;
        setgui(0);         // Gui page
        for (i=0; i<maxlogs; i++){ slog[i]=""; clog[i]=0; }
        for (i=0; i<maxregbtns; i++){ sregbtn[i]=""; }
        // Empties every advertisement slot and sets each slot's RSSI to -200.
        clradv();
        // ShowNew switches to bold and back, so monospace is the typeface every other page draws
        // with.
        paint.setTypeface(Typeface.MONOSPACE);

        // Bitmap images
        bmtire=new Bitmap[maxtirecols];
        // Decoded once and stretched into a RectF at each draw. bmtire is indexed by tirecol, so
        // tire colors must be 0..2.
        bmcar=BitmapFactory.decodeResource(getResources(),R.drawable.car);
        bmtire[0]=BitmapFactory.decodeResource(getResources(),R.drawable.tire_green);
        bmtire[1]=BitmapFactory.decodeResource(getResources(),R.drawable.tire_yellow);
        bmtire[2]=BitmapFactory.decodeResource(getResources(),R.drawable.tire_red);
        bmpres=BitmapFactory.decodeResource(getResources(),R.drawable.pres);
        bmtemp=BitmapFactory.decodeResource(getResources(),R.drawable.temp);
        bminfo=BitmapFactory.decodeResource(getResources(),R.drawable.info);
        bmalrt=BitmapFactory.decodeResource(getResources(),R.drawable.alrt);
        bmbatt=BitmapFactory.decodeResource(getResources(),R.drawable.battery);
        bmaccl=BitmapFactory.decodeResource(getResources(),R.drawable.accel);
        bmlogb=BitmapFactory.decodeResource(getResources(),R.drawable.log);
        bminew=BitmapFactory.decodeResource(getResources(),R.drawable.inew);
        bmabou=BitmapFactory.decodeResource(getResources(),R.drawable.about);
        belogo=BitmapFactory.decodeResource(getResources(),R.drawable.belogo);

        // Page titles indexed by mainview. Only slots 0..5 are filled, so ShowCar expects mainview
        // in that range when it prints units[mainview].
        units=new String[maxicons+1];
        sread=new String[3];
        units[0]="Tire Alerts";
        units[1]="Tire Information";
        units[2]="Tire Pressure";
        units[3]="Tire Temperature";
        units[4]="Tire Battery";
        units[5]="Tire Accelerometers";
        // Per-tire strings filled by setvalues: slot 0 alert text, 1 info, 2 pressure, 3
        // temperature, 4 battery, 5 acceleration, 6 time, 7 counter. ShowCar prints slot mainview
        // next to each tire.
        values=new String[maxtires][maxvalues];
        for (i=0; i<maxtires; i++){
            for (int j=0; j<maxvalues; j++){
                values[i][j]="";
            }
        }
        path=new Path();
        showabout=false;
        showrwbtns=false;
        show1of3=1;
        // pmax starts at 1.0 so the gauge label step and the needle angle have a nonzero divisor
        // before setpmax is called.
        pmax=1.0;
        rssi=0; dtms=0; tire=0;
        grssi=new int[maxgraph]; gdelay=new int[maxgraph];
        // The min/max sentinels make the first addrssidelay sample become both bounds. The name
        // and address show ??? until setnamemac runs.
        resetminmaxrssidelay(); clrble2axx();
        bnam="???"; bmac="???";
    }

    /**
     * Pushes one sample into fixed-size histories with the newest at index 0 and drops the sample
     * at index 99. The copy runs from the top down so no value is overwritten before it moves. The
     * running min/max only widen; for example, right after a reset a first sample of -70 dBm sets
     * both grssimin and grssimax to -70.
     */
    public void addrssidelay(int arssi, int adelay){
        int i;
        for (i=maxgraph-1; i>0; i--){ grssi[i]=grssi[i-1]; gdelay[i]=gdelay[i-1]; }
        grssi[0]=arssi; gdelay[0]=adelay;
        if (arssi>grssimax) grssimax=arssi;
        if (arssi<grssimin) grssimin=arssi;
        if (adelay>gdelaymax) gdelaymax=adelay;
        if (adelay<gdelaymin) gdelaymin=adelay;
    }
    /**
     * Sentinels far outside real readings: the max starts at -50000 and the min at 50000, so the
     * next sample becomes both bounds. The stored histories are left as they are.
     */
    public void resetminmaxrssidelay(){
        gdelaymax=-50000; grssimax=-50000; gdelaymin=50000; grssimin=50000;
    }

    /**
     * Stores push button n as x, y, width, height, visibility flag, text size, palette color and
     * two text offsets; txtdy is measured from the bottom edge. n must be below 60. A visible
     * button also needs '-' at position n in the current page filter before it is drawn or hit.
     */
    public void addregbutton(int n, int x0, int y0, int dx, int dy, int show, int tsiz, int col, int txtdx, int txtdy, String text){
        regbtn[n][0]=x0;
        regbtn[n][1]=y0;
        regbtn[n][2]=dx;
        regbtn[n][3]=dy;
        regbtn[n][4]=show;
        regbtn[n][5]=tsiz;
        regbtn[n][6]=col;
        regbtn[n][7]=txtdx;
        regbtn[n][8]=txtdy;
        sregbtn[n]=text;
    }
    /**
     * Stores radio group n as 18 ints in argument order. Items are placed at column j/rows and row
     * j%cols, so rows and cols must be nonzero for any group a page enables. Labels up to maxitems
     * are reset to ???, and because circles are drawn for any non-empty label, those placeholders
     * stay visible until addradbutton replaces them.
     */
    public void addradgroup(int n, int x0, int y0, int dx, int dy, int show,
                            int grpsiz, int txtsiz, int cirrad, int grpcol, int txtcol, int circol,
                            int maxitems, int cols, int rows,
                            int grpdx, int grpdy, int txtdx, int txtdy,
                            String text){
        int i;
        radgrp[n][0]=x0;
        radgrp[n][1]=y0;
        radgrp[n][2]=dx;
        radgrp[n][3]=dy;
        radgrp[n][4]=show;
        radgrp[n][5]=grpsiz;
        radgrp[n][6]=txtsiz;
        radgrp[n][7]=cirrad;
        radgrp[n][8]=grpcol;
        radgrp[n][9]=txtcol;
        radgrp[n][10]=circol;
        radgrp[n][11]=maxitems;
        radgrp[n][12]=cols;
        radgrp[n][13]=rows;
        radgrp[n][14]=grpdx;
        radgrp[n][15]=grpdy;
        radgrp[n][16]=txtdx;
        radgrp[n][17]=txtdy;
        sradgrp[n]=text;
        for (i=0; i<maxitems; i++) sradbtn[n][i]="???";
    }
    public void setuuids(String srv, String rch, String wch, String dsc){
        ubles_srvuuid=srv;
        ubles_rchuuid=rch;
        ubles_wchuuid=wch;
        ubles_dscuuid=dsc;
    }

    public void setdtgeo(int a) { dtgeo=a; }
    public void settire(int a) { tire=a; }
    public void setshowrwbtns(boolean b) { showrwbtns=b; }
    public void setdtms(int a) { dtms=a; }
    public void setpmax(double p) { pmax=p; }
    public void toggleshowabout(){ showabout=!showabout; }
    public void setshow1of3(int n){ show1of3=n; }
    public boolean getshowabout() { return showabout; }
    public int getshow1of3() { return show1of3; }
    public void addradbutton(int m, int n, String text){ sradbtn[m][n]=text; }
    /**
     * Radio behaviour: clears every item flag in group m, then marks item n, so at most one item
     * per group is selected.
     */
    public void selradbutton(int m, int n){
        int j;
        for (j=0; j<maxradbtns; j++) radsel[m][j] = 0;
        radsel[m][n]=1;
    }
    /**
     * Slot 11 is maxitems. It limits both the drawn items and how far testradbuttons scans the
     * group.
     */
    public void setradmaxitems(int m, int n){ radgrp[m][11] = n; }
    public void clrradgrp(int m){
        int j;
        for (j=0; j<maxradbtns; j++) radsel[m][j] = 0;
    }
    public void showregbutton(int nb, int show){ regbtn[nb][4]=show; }
    public void setregbuttontxt(int nb, String s){ sregbtn[nb]=s; }
    public void setregbuttoncol(int nb, int col){ regbtn[nb][6]=col; }
    public void setfoundtire(int n, boolean b){ foundtire[n]=b; }
    public boolean getfoundtire(int n){ return foundtire[n]; }

    /**
     * Fills one tire's text slots and its bitmap color (0..2). The alert code becomes hex plus
     * text: 0xE0..0xFF come from statuserror, 0 is Parking and every other value is Motion. For
     * example 0x05 gives "05 Motion" and 0xF4 gives "F4 " plus entry 20.
     */
    public void setvalues(int n, String spres, String stemp, String sinfo,
                          String sbatt, String saccl, String stime, String scntr,
                          int col,
                          int alert){
        values[n][2]=spres; values[n][3]=stemp; values[n][1]=sinfo;
        values[n][4]=sbatt; values[n][5]=saccl; values[n][6]=stime; values[n][7]=scntr;
        String salrt;
        if (alert>=0xf0) salrt=String.format("%02X %s",alert,statuserror[alert-0xe0]);
        else if (alert>=0xe0) salrt=String.format("%02X %s",alert,statuserror[alert-0xe0]);
        else if (alert==0) salrt=String.format("%02X Parking",alert);
        else salrt=String.format("%02X Motion",alert);
        values[n][0]=salrt;
        tirecol[n]=col;
    }
    /**
     * Readings for ShowGauges in the units its labels print: kPa, degC, volts, and g for the Z and
     * X axes.
     */
    public void setgauges(double gp, double gt, double gb, double gz, double gx){
        gaugep=gp; gauget=gt; gaugeb=gb;
        gaugez=gz; gaugex=gx;
    }
    /**
     * Raw integers that ShowInfo prints in hex and decimal. status also drives the status line on
     * pages 20 and 21, and dev selects the device name.
     */
    public void setother(int a, int b, int c, int d, int e, int f, int g, int h){
        status=a; dev=b; pressure=c;
        temperature=d; battery=e;
        accelZ=f; accelX=g; cnt=h;
    }
    /**
     * ShowBLE prints ??? for each characteristic until its setter supplies a value.
     */
    public void clrble2axx(){
        ble2a00=ble2a29=ble2a24=ble2a25=ble2a26=ble2a27=ble2a28=ble2a19="???";
    }
    public void setble2a00(String s){ ble2a00=s; }
    public void setble2a29(String s){ ble2a29=s; }
    public void setble2a24(String s){ ble2a24=s; }
    public void setble2a25(String s){ ble2a25=s; }
    public void setble2a26(String s){ ble2a26=s; }
    public void setble2a27(String s){ ble2a27=s; }
    public void setble2a28(String s){ ble2a28=s; }
    public void setble2a19(String s){ ble2a19=s; }

    /**
     * Returns 15 when the touch lands in the 100x100 design square from 450 to 550 on both axes,
     * otherwise -1; the bounds are inclusive.
     */
    public int testgeo(float xx, float yy){
        int res;
        res=-1;
        if (tx(xx)>=450 && tx(xx)<=550 &&
            ty(yy)>=450 && ty(yy)<=550)  res=15;
        return res;
    }
    /**
     * Maps a touch to an icon id. It returns 0..6 for the right-hand icon column, using the same
     * rows ShowCar draws, where row ti spans marginY+(dy+marginY)*ti plus dy. It returns 7 for the
     * icon one column left on the top row, 8 for the icon two columns left, and 10..13 for four
     * fixed design rectangles, tested in order. Example at 2560x1440: icon 2 covers x 2385..2525
     * and y 385..525.
     */
    public int testunit(float xx, float yy){
        int ti;
        int res;
        res=-1;
        for (ti=0; res==-1 && ti<maxicons; ti++){
            if (tx(xx)>=XX-marginX-dx && tx(xx)<=XX-marginX &&
                ty(yy)>=marginY+(dy+marginY)*ti && ty(yy)<=marginY+(dy+marginY)*ti+dy)  res=ti;
        }
        if (res==-1 &&
            tx(xx) >= XX - marginX - dx - marginX - dx &&
            tx(xx) <= XX - marginX - dx - marginX &&
            ty(yy) >= marginY + (dy + marginY) * 0 &&
            ty(yy) <= marginY + (dy + marginY) * 0 + dy)  res = 7;
        if (res==-1 &&
            tx(xx) >= XX - marginX - dx - marginX - dx - marginX - dx &&
            tx(xx) <= XX - marginX - dx - marginX - dx - marginX &&
            ty(yy) >= marginY + (dy + marginY) * 0 &&
            ty(yy) <= marginY + (dy + marginY) * 0 + dy) res = 8;
        if (res==-1){
            if (tx(xx)>=300 && tx(xx)<=800 && ty(yy)>=990 && ty(yy)<=1430) res=10;
            else if (tx(xx)>=300 && tx(xx)<=800 && ty(yy)>=155 && ty(yy)<=595) res=11;
            else if (tx(xx)>=1500 && tx(xx)<=2000 && ty(yy)>=990 && ty(yy)<=1430) res=12;
            else if (tx(xx)>=1500 && tx(xx)<=2000 && ty(yy)>=155 && ty(yy)<=595) res=13;
        }
        Log.d("tpms2",String.format("res=%d",res));
        return res;
    }

    /**
     * Scans buttons in index order and keeps the first one that is flagged visible, enabled by the
     * page filter and strictly contains the touch, so border points do not count. A miss, or a hit
     * on button 41, anywhere right of x=1300 within the top 150 units becomes 40 whatever the
     * filter says. The result is also stored in selreg so the next draw can highlight that button.
     */
    public int testregbuttons(float xx, float yy){
        int ti;
        int res;
        res=-1;
        for (ti=0; res==-1 && ti<maxregbtns; ti++){
            if (regbtn[ti][4]!=0 && filtregbtns.charAt(ti)=='-' &&
                tx(xx)>regbtn[ti][0] && tx(xx)<regbtn[ti][0]+regbtn[ti][2] &&
                ty(yy)>regbtn[ti][1] && ty(yy)<regbtn[ti][1]+regbtn[ti][3])  res=ti;
        }
        if ((res==-1 || res==41) && tx(xx)>1300 && ty(yy)<150)  res=40;
        String soverride;
        // Clears any result other than 40 whose filter character is not '-'. soverride only
        // records that case for the log line.
        if (res>=0 && res!=40 && filtregbtns.charAt(res)!='-') {
            soverride=String.format("res=%d [%s][%c]",res,filtregbtns,filtregbtns.charAt(res));
            res=-1;
        } else soverride="none";
        if (mtn==2) Log.d("tpms1",String.format("tx=%d ty=%d  res=%d [%s]",tx(xx),ty(yy),res,soverride));
        selreg=res;
        return res;
    }

    /**
     * Walks group ti and item tj together, moving to the next group when tj reaches that group's
     * maxitems. Returns 100*group+item for the first enabled group whose item center lies within
     * 3*cirrad of the touch on both axes; a hit on group 1, item 4 gives 104, and res/100 below
     * recovers the group. Centers use the same column j/rows and row j%cols formula as
     * ManageRadButtons, so the hit areas line up with the drawn circles.
     */
    public int testradbuttons(float xx, float yy){
        int ti, tj, res, cx, cy, cr;
        res=-1;
        tj=ti=0;

        while (res==-1 && ti<maxradgrps && tj<maxradbtns){
            if (filtradgrps.charAt(ti)=='-'){
                cx=radgrp[ti][0]+radgrp[ti][2]*(tj/radgrp[ti][13]);
                cy=radgrp[ti][1]+radgrp[ti][3]*(tj%radgrp[ti][12]);
                cr=2*radgrp[ti][7]+radgrp[ti][7];
                if (tx(xx)>=cx-cr && tx(xx)<=cx+cr &&
                    ty(yy)>=cy-cr && ty(yy)<=cy+cr) res=100*ti+tj;
            }
            // A group with maxitems 0 is skipped at once, because ++tj is already at least 0.
            if (++tj>=radgrp[ti][11]) { tj=0; ti++; }
        }
        if (res>=0 && filtradgrps.charAt(res/100)!='-') res=-1;
        return res;
    }
    /**
     * The newest line goes into slot 0 with color 0 (black), every older line moves down one and
     * the 17th is dropped. ShowLog draws slot 0 at the bottom, so text scrolls upward.
     */
    public void updatelog(String s){
        int i;
        for (i=maxlogs-1; i>0; i--){ slog[i]=slog[i-1]; clog[i]=clog[i-1]; }
        slog[0]=s; clog[0]=0;
    }
    /**
     * Adds the line, then replaces its color with palette index n, which must be 0..22.
     */
    public void updatelogcol(String s, int n){
        updatelog(s);
        clog[0]=n;
    }
    public void clrlog(){
        for (int i=0; i<maxlogs; i++){ slog[i]=""; clog[i]=0; }
    }

    public void setmtn(int a){ mtn=a; }
    public int getgui(){ return guiPage; }
    /**
     * Selects the page that onDraw renders and that page's filters. In filtregbtns and
     * filtradgrps, '-' at position i enables button or group i, and any other character disables
     * it. Page 0 enables none; page 10 enables buttons 0..2 and group 0; pages 20, 21 and 22
     * enable buttons 4..9; page 25 buttons 20..28; page 30 button 10; page 40 buttons 0 and
     * 40..44. Any other page number keeps the previous filters, and onDraw draws nothing for it.
     */
    public void setgui(int a){
        guiPage=a;
        if (guiPage==0){
            filtregbtns="012345678901234567890123456789012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==10){
            filtregbtns="---345678901234567890123456789012345678901234567890123456789";
            filtradgrps="-1234";
        } else if (guiPage==20){
            filtregbtns="0123------01234567890123456789012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==21){
            filtregbtns="0123------01234567890123456789012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==22){
            filtregbtns="0123------01234567890123456789012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==25){
            filtregbtns="01234567890123456789---------9012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==30){
            filtregbtns="0123456789-1234567890123456789012345678901234567890123456789";
            filtradgrps="01234";
        } else if (guiPage==40){
            filtregbtns="-123456789012345678901234567890123456789-----567890123456789";
            filtradgrps="01234";
        }
    }
    public void setmainview(int a){ mainview=a; }
    public void setdatatype(int a){ datatype=a; }
    public int getdatatype(){ return datatype; }
    public void setsread(String a, String b, String c){ sread[0]=a; sread[1]=b; sread[2]=c; }
    public void setbdnam(int a, String s){ dupbdnam[a]=s; }
    public void setnamemac(String snam, String smac){ bnam=snam; bmac=smac; }
    public void setbdrssi(int a, int b){ bdrssi[a]=b; }
    public void setrssi(int a){ rssi=a; }
    public void setcodes(int a, int b, int c, int d, int e, int f){
        code0=a; code1=b; code2=c; code3=d; code4=e; code5=f;
    }

    public void setadvpkt(int a, String s){ advpkt[a]=s; }
    public void clradv(){
        int i;
        for (i=0; i<dupmaxdevices; i++){ advpkt[i]=""; bdrssi[i]=-200; dupbdnam[i]=""; }
    }

    // Design coordinates (XX x YY) to screen pixels
    private float scaleX(float vx){ return sW*vx/XX; }
    /**
     * Design to pixels; on a 1280x720 view scaleY(100) is 50 and scaleY(YY) is the full height.
     */
    private float scaleY(float vy){ return sH*vy/YY; }
    /**
     * Integer form used for text sizes; it truncates toward zero.
     */
    private int scaleIntX(float vx){ return (int)(sW*vx/XX); }
    // Screen pixels to design coordinates
    public int tx(float vx){ return (int)(XX*vx/sW); }
    /**
     * Pixels back to design units, the inverse of the scale functions: on a 1280x720 view
     * tx(640)=1280 and ty(360)=720.
     */
    public int ty(float vy){ return (int)(YY*vy/sH); }

    @Override
    protected void onDraw(Canvas c){
        super.onDraw(c);
        sW=getWidth();
        sH=getHeight();
        // The layout depends only on the view size, so it is recomputed just when the width or
        // height differs from the last layout.
        if (sW!=oldsW || sH!=oldsH){
            CalculateScreenPositions();
            oldsW=sW; oldsH=sH;
        }
        // Exactly one renderer runs per draw, chosen by the page that setgui stored.
        if (guiPage==0) { ShowCar(c); }
        else if (guiPage==10) { ShowLog(c); }
        else if (guiPage==20) { ShowGauges(c); }
        else if (guiPage==21) { ShowInfo(c); }
        else if (guiPage==22) { ShowBLE(c); }
        else if (guiPage==25) { ShowTestButtons(c); }
        else if (guiPage==30) { ShowGeolocation(c); }
        else if (guiPage==40) { ShowNew(c); }
    }
    /**
     * Derives the car-page layout in design units. ratiofix is (sH/YY)/(sW/XX), the ratio of
     * vertical to horizontal pixels per design unit; multiplying horizontal lengths by it keeps
     * squares and circles square on screens that are not 16:9. Example at 2560x1440: ratiofix=1,
     * dy=5760/41=140, marginY=35, dx=140, marginX=35, and both outer margins are 210.
     */
    private void CalculateScreenPositions(){
        ratiofix=1.0F*sH*XX/YY/sW;

        spacingFactor=4;
        // The height holds eight icon heights and nine margins, with each icon spacingFactor
        // margins tall: 8*4+8+1 = 41 margin units.
        dy=spacingFactor*YY/(spacingFactor*(maxicons+1)+(maxicons+1)+1);
        marginY=dy/spacingFactor;
        dx=(int)(dy*ratiofix);
        marginX=(int)(marginY*ratiofix);
        topmargin=marginY*2+dy;
        rgtmargin=marginX*2+dx;

        // CAR total size
        int dx_cartotal=XX-rgtmargin;
        int dy_cartotal=YY-topmargin;

        // CAR IMAGE maximum size
        dx_carimg=dx_cartotal-marginX*2;
        // Keeps the car at twice as wide as tall on screen: height is half the width, corrected by
        // ratiofix.
        dy_carimg=(int)(dx_carimg/2/ratiofix);

        // avoid CAR IMAGE too large in vertical direction
        if (dy_carimg*1.2>dy_cartotal){
            dy_carimg=(int)(dy_cartotal/1.2);
            dx_carimg=(int)(dy_carimg*2*ratiofix);
            x0_carimg=(XX-rgtmargin-dx_carimg)/2;
            y0_carimg=topmargin+(int)(dy_carimg*0.1);
        } else {
            x0_carimg=marginX;
            y0_carimg=topmargin+(int)(dy_carimg*0.1+(YY-topmargin-dy_carimg*1.2)/2.0);
        }

        // Debug
        Log.d("tpms1",String.format("a=%d b=%d  dx=%d dy=%d  dxt=%d dyt=%d  XX=%d YY=%d  sW=%d sH=%d  ratiofix=%f  dxcar=%d dycar=%d",
                marginX,marginY,dx,dy,dx_cartotal,dy_cartotal,XX,YY,sW,sH,ratiofix,dx_carimg,dy_carimg));

        // TIRE position: upper-left corner
        dx_tire=dx_carimg/5;
        dy_tire=(int)(dx_tire*0.5F/ratiofix);
        x0_rf=x0_carimg+dx_carimg/10;
        y0_rf=y0_carimg;
        x0_lf=x0_carimg+dx_carimg/10;
        y0_lf=y0_carimg+dy_carimg-dy_tire;
        x0_rr=x0_carimg+dx_carimg*7/10;
        y0_rr=y0_carimg;
        x0_lr=x0_carimg+dx_carimg*7/10;
        y0_lr=y0_carimg+dy_carimg-dy_tire;

        // CARBOX position: upper-left corner
        x0_carbox=x0_rf; dx_carbox=x0_rr+dx_tire-x0_rf;
        y0_carbox=y0_rf+dy_tire; dy_carbox=y0_lf-(y0_rf+dy_tire);
    }

    // **********************************************************************
    // ************************************************************* ShowCar
    // **********************************************************************

    private void ShowCar(Canvas cc){
        // Draws the car page in this order: background, car bitmap, a colored bitmap for each
        // found tire, the icon column with the mainview icon outlined in red, the two extra top
        // icons, the per-tire text for the selected view, the enabled buttons and finally the
        // about box. Tire indexes 0..3 are LF, RF, LR, RR, matching the labels in the info view.
        int i;

        // draw background and square
        paint.setColor(Col[15]);   // cornflower blue
        paint.setStyle(Paint.Style.FILL);
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        // car image
        recf.set(scaleX(x0_carimg),scaleY(y0_carimg),scaleX(x0_carimg+dx_carimg),scaleY(y0_carimg+dy_carimg));
        cc.drawBitmap(bmcar,null,recf,paint);

        if (foundtire[0]) {
            recf.set(scaleX(x0_lf),scaleY(y0_lf),scaleX(x0_lf+dx_tire),scaleY(y0_lf+dy_tire));
            // tirecol indexes bmtire directly, so setvalues must have passed 0 (green), 1 (yellow)
            // or 2 (red).
            cc.drawBitmap(bmtire[tirecol[0]],null,recf,paint);
        }
        if (foundtire[1]) {
            recf.set(scaleX(x0_rf),scaleY(y0_rf),scaleX(x0_rf+dx_tire),scaleY(y0_rf+dy_tire));
            cc.drawBitmap(bmtire[tirecol[1]],null,recf,paint);
        }
        if (foundtire[2]) {
            recf.set(scaleX(x0_lr),scaleY(y0_lr),scaleX(x0_lr+dx_tire),scaleY(y0_lr+dy_tire));
            cc.drawBitmap(bmtire[tirecol[2]],null,recf,paint);
        }
        if (foundtire[3]) {
            recf.set(scaleX(x0_rr),scaleY(y0_rr),scaleX(x0_rr+dx_tire),scaleY(y0_rr+dy_tire));
            cc.drawBitmap(bmtire[tirecol[3]],null,recf,paint);
        }

        // squares and images
        for (i=0; i<maxicons; i++){
            // The selected view's icon gets a red outline twice as thick; the others get thin
            // black ones.
            if (i==mainview){ paint.setColor(RED); paint.setStrokeWidth(scaleX(10)); }
            else { paint.setColor(BLK); paint.setStrokeWidth(scaleX(5)); }
            paint.setStyle(Paint.Style.STROKE);
            cc.drawRect(scaleX(XX-marginX-dx),              scaleY(marginY+(dy+marginY)*i),
                        scaleX(XX-marginX),                 scaleY(marginY+(dy+marginY)*i+dy), paint);
            // Each icon bitmap is inset 20 design units inside its frame on every side.
            recf.set(scaleX(XX-marginX-dx+20), scaleY(marginY+(dy+marginY)*i +20), scaleX(XX-marginX-20), scaleY(marginY+(dy+marginY)*i +dy-20));
            // images
            if (i==0){
                cc.drawBitmap(bmalrt,null,recf,paint);
            } else if (i==1){
                cc.drawBitmap(bminfo,null,recf,paint);
            } else if (i==2){
                cc.drawBitmap(bmpres,null,recf,paint);
            } else if (i==3){
                cc.drawBitmap(bmtemp,null,recf,paint);
            } else if (i==4){
                cc.drawBitmap(bmbatt,null,recf,paint);
            } else if (i==5){
                cc.drawBitmap(bmaccl,null,recf,paint);
            } else if (i==6){
                cc.drawBitmap(bmlogb,null,recf,paint);
            }
        }

        // special icon: new features
        paint.setColor(BLK);
        paint.setStrokeWidth(scaleX(5));
        cc.drawRect(
                scaleX(XX-marginX-dx-marginX-dx),                       scaleY(marginY),
                scaleX(XX-marginX-dx-marginX),                          scaleY(marginY+dy), paint);
        recf.set(scaleX(XX-marginX-dx-marginX-dx+20), scaleY(marginY+ 20), scaleX(XX-marginX-dx-marginX-20), scaleY(marginY+ dy-20));
        cc.drawBitmap(bminew,null,recf,paint);

        // special icon to show about information
        paint.setColor(BLK);
        paint.setStrokeWidth(scaleX(5));
        cc.drawRect(
                scaleX(XX-marginX-dx-marginX-dx-marginX-dx),            scaleY(marginY),
                scaleX(XX-marginX-dx-marginX-dx-marginX),               scaleY(marginY+dy), paint);
        recf.set(scaleX(XX-marginX-dx-marginX-dx-marginX-dx+20), scaleY(marginY+ 20), scaleX(XX-marginX-dx-marginX-dx-marginX -20), scaleY(marginY+ dy-20));
        cc.drawBitmap(bmabou,null,recf,paint);

        // icon title
        paint.setTextSize(scaleX(100));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BLU);
        cc.drawText(units[mainview],scaleX(50),scaleY(120),paint);

        // position and settings
        paint.setColor(BLK);
        // Views 1 and 5 use 55-unit text and the other views 75.
        if (mainview==1 || mainview==5) paint.setTextSize(scaleX(55)); else paint.setTextSize(scaleX(75));
        // Paint is still in FILL style with black here, so the carbox becomes a solid black panel
        // for the white UUID text. Rows sit at 10% to 95% of its height.
        if (mainview==1){

            // BLE UUID information
            cc.drawRect(scaleX(x0_carbox),                  scaleY(y0_carbox),
                        scaleX(x0_carbox+dx_carbox),        scaleY(y0_carbox+dy_carbox), paint);
            paint.setColor(WHI);
            cc.drawText("Service UUID",           scaleX(x0_carbox),               scaleY((int)(y0_carbox+dy_carbox*0.1))   ,paint);
            cc.drawText(ubles_srvuuid,            scaleX((int)(x0_carbox+dx_carbox*0.1)), scaleY((int)(y0_carbox+dy_carbox*0.2))   ,paint);
            cc.drawText("Read Characteristic UUID",scaleX(x0_carbox),              scaleY((int)(y0_carbox+dy_carbox*0.35))  ,paint);
            cc.drawText(ubles_rchuuid,            scaleX((int)(x0_carbox+dx_carbox*0.1)), scaleY((int)(y0_carbox+dy_carbox*0.45))  ,paint);
            cc.drawText("Write Characteristic UUID", scaleX(x0_carbox),            scaleY((int)(y0_carbox+dy_carbox*0.6))   ,paint);
            cc.drawText(ubles_wchuuid,            scaleX((int)(x0_carbox+dx_carbox*0.1)), scaleY((int)(y0_carbox+dy_carbox*0.7))   ,paint);
            cc.drawText("Descriptor UUID",        scaleX(x0_carbox),               scaleY((int)(y0_carbox+dy_carbox*0.85))  ,paint);
            cc.drawText(ubles_dscuuid,            scaleX((int)(x0_carbox+dx_carbox*0.1)), scaleY((int)(y0_carbox+dy_carbox*0.95))  ,paint);

            // show DATE-TIME value in blue
            paint.setTextSize(scaleX(55));
            paint.setColor(BLU);
            if (foundtire[0]) cc.drawText(values[0][6],scaleX(x0_lf+dx_tire*1.2F),scaleY(y0_lf+dy_tire/2),paint);
            if (foundtire[1]) cc.drawText(values[1][6],scaleX(x0_rf+dx_tire*1.2F),scaleY(y0_rf+dy_tire/2),paint);
            if (foundtire[2]) cc.drawText(values[2][6],scaleX(x0_lr+dx_tire*1.2F),scaleY(y0_lr+dy_tire/2),paint);
            if (foundtire[3]) cc.drawText(values[3][6],scaleX(x0_rr+dx_tire*1.2F),scaleY(y0_rr+dy_tire/2),paint);
            // show TIRE label and COUNTER value in white
            paint.setColor(WHI);
            // Tire labels and counters are drawn for all four positions, even tires that have not
            // been found, so slot 7 must hold a string for every tire.
            cc.drawText("LF "+values[0][7],scaleX(x0_lf+dx_tire*0.3F),scaleY(y0_lf+dy_tire/2),paint);
            cc.drawText("RF "+values[1][7],scaleX(x0_rf+dx_tire*0.3F),scaleY(y0_rf+dy_tire/2),paint);
            cc.drawText("LR "+values[2][7],scaleX(x0_lr+dx_tire*0.3F),scaleY(y0_lr+dy_tire/2),paint);
            cc.drawText("RR "+values[3][7],scaleX(x0_rr+dx_tire*0.3F),scaleY(y0_rr+dy_tire/2),paint);
        }

        // show the value in black, depending on the selected option
        // LF
        paint.setColor(BLK);
        // Text for the lower tires goes 1.4 tire heights below their top edge and for the upper
        // tires 0.2 above, so it clears the tire bitmaps.
        if (foundtire[0]){
            cc.drawText(values[0][mainview],scaleX(x0_lf),scaleY(y0_lf+dy_tire*1.4F),paint);
        }
        // RF
        if (foundtire[1]){
            cc.drawText(values[1][mainview],scaleX(x0_rf),scaleY(y0_rf-dy_tire*0.2F),paint);
        }
        // LR
        if (foundtire[2]){
            cc.drawText(values[2][mainview],scaleX(x0_lr),scaleY(y0_lr+dy_tire*1.4F),paint);
        }
        // RR
        if (foundtire[3]){
            cc.drawText(values[3][mainview],scaleX(x0_rr),scaleY(y0_rr-dy_tire*0.2F),paint);
        }

        ManageRegButtons(cc);

        // Show About information
        if (showabout){
            paint.setColor(WHI);
            paint.setStyle(Paint.Style.FILL);
            cc.drawRect(scaleX(50),scaleY(600),scaleX(1200),scaleY(1390),paint);
            paint.setColor(RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scaleY(20));
            cc.drawRect(scaleX(50),scaleY(600),scaleX(1200),scaleY(1390),paint);

            paint.setTextSize(scaleX(100));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(BLU);
            cc.drawText(getResources().getString(R.string.app_name),scaleX(100),scaleY(800),paint);
            paint.setColor(BLK);
            cc.drawText(getResources().getString(R.string.app_vers),scaleX(700),scaleY(800),paint);
            paint.setTextSize(scaleX(70));
            cc.drawText("Designed by",scaleX(100),scaleY(1150),paint);
            cc.drawText("www.tpms-maker.example",scaleX(100),scaleY(1350),paint);

            recf.set(scaleX(650), scaleY(900), scaleX(1120), scaleY(1264));
            cc.drawBitmap(belogo,null,recf,paint);

        }
    }

    /**
     * Log page. Lines go bottom-up in 75-unit steps from y=1390, so slot 16 lands at 190, just
     * under the white panel that starts at 150. Each line uses its clog palette index. The buttons
     * and radio groups the page filter enables follow: buttons 0..2 and group 0.
     */
    private void ShowLog(Canvas cc){
        int i;
        paint.setColor(GRY);
        paint.setStyle(Paint.Style.FILL);     // grey
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);     // white
        cc.drawRect(scaleX(20),scaleY(150),scaleX(XX-20),scaleY(YY-20),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setTextSize(scaleX(40));
        paint.setStyle(Paint.Style.FILL);
        for (i=0; i<maxlogs; i++) {
            paint.setColor(Col[clog[i]]);
            cc.drawText(slog[i],scaleX(50),scaleY(1390-i*75),paint);
        }
        ManageRegButtons(cc);
        ManageRadButtons(cc);
    }

    /**
     * Gauge page: round pressure dial, thermometer, battery and two accelerometer scales. Needle,
     * bars and numbers appear only while showrwbtns is set; otherwise only the scales and a
     * connecting message are shown.
     */
    private void ShowGauges(Canvas cc){
        int i;

        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);     // white background
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        final int radius=350;
        float r1=250, r2=300, r3=200, x1, y1, x2, y2, x3, y3, angle;
        double vang;

        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(scaleX(40));
        paint.setColor(BLK);
        paint.setStrokeWidth(scaleX(30));
        // Horizontal extents are multiplied by ratiofix so the 700-unit circle stays round; its
        // center is at x=100+350*ratiofix, y=450.
        cc.drawArc(scaleX(100),scaleY(100),scaleX(100+700*ratiofix),scaleY(800),0.0F,360.0F,false,paint);
        paint.setColor(GRY);
        paint.setStrokeWidth(scaleX(10));
        // The grey arc starts at 120 degrees and sweeps 300. Screen y grows downward, so it runs
        // clockwise, ends at 60 degrees and leaves a gap at the bottom.
        cc.drawArc(scaleX(100+50.0F*ratiofix),scaleY(150),scaleX(100+650*ratiofix),scaleY(750),120.0F,300.0F,false,paint);

        // PRESSURE scale
        paint.setStrokeWidth(scaleX(5));
        i=0;
        double kpa=i;
        double dkpa=pmax/10.0;
        // Eleven ticks every 30 degrees from 120 to 420, with labels only on even ticks. Because
        // dkpa=pmax/10, the labels read 0, 0.2*pmax and so on up to pmax; with pmax=450 they are
        // 0, 90, 180, 270, 360, 450.
        for (angle=120.0F; angle<=420.0F; angle+=30.0F){
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(GRY);
            // The constant turns the degree angle into radians for Math.cos and Math.sin.
            x1=r1*(float)Math.cos(0.017444445F*angle);
            y1=r1*(float)Math.sin(0.017444445F*angle);
            x2=r2*(float)Math.cos(0.017444445F*angle);
            y2=r2*(float)Math.sin(0.017444445F*angle);
            x3=r3*(float)Math.cos(0.017444445F*angle);
            y3=r3*(float)Math.sin(0.017444445F*angle);
            cc.drawLine(scaleX(100+(radius+x1)*ratiofix),scaleY(450+y1),
                        scaleX(100+(radius+x2)*ratiofix),scaleY(450+y2),paint);
            if (i%2==0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(BLU);
                cc.drawText(String.format("%4.0f",kpa),scaleX(100+(radius+x3)*ratiofix-60.0F),scaleY(470+y3),paint);
            }
            i++;
            kpa+=dkpa;
        }
        paint.setColor(RED);
        paint.setStyle(Paint.Style.FILL);
        cc.drawCircle(scaleX(100+radius*ratiofix),scaleY(450),scaleX(50),paint);

        // RED needle
        if (showrwbtns) {
            paint.setColor(RED);
            path.reset();
            path.moveTo(scaleX(100+330*ratiofix),scaleY(450));
            // The needle angle is linear in gaugep/pmax over the same 300-degree sweep: 0 points
            // at 120 degrees and pmax at 420. With pmax=450 and gaugep=225 the angle is 270
            // degrees, straight up. The needle is a thin triangle from base points 20 units either
            // side of the center.
            vang=(120.0+300.0*gaugep/pmax)*0.017444445F;
            path.lineTo(scaleX((float)(100+(radius+r2*Math.cos(vang))*ratiofix)),scaleY((float)(450+r2*Math.sin(vang))));
            path.lineTo(scaleX(100+370*ratiofix),scaleY(450));
            path.lineTo(scaleX(100+330*ratiofix),scaleY(450));
            cc.drawPath(path,paint);
            path.close();
        }

        // show current TIRE position
        paint.setColor(BLU);
        paint.setTextSize(scaleX(100));
        // tire must be 0..3 or the substring runs past the four two-letter labels.
        cc.drawText(tires.substring(tire*2,tire*2+2),scaleX(50),scaleY(125),paint);

        if (showrwbtns) {

            // show numbers at bottom
            paint.setTextSize(scaleX(70));
            // dev 0 prints a no-scaling notice instead of the converted readings.
            if (dev==0){
                cc.drawText("Generic FXTH870000 detected: no scaling",scaleX(370),scaleY(1000),paint);
            } else {
                cc.drawText(String.format("%4.0fkPa",gaugep), scaleX(370), scaleY(1000), paint);
                cc.drawText(String.format("%+4.1fdegC", gauget), scaleX(1020), scaleY(1000), paint);
                cc.drawText(String.format("%4.2fV", gaugeb), scaleX(1550), scaleY(1000), paint);
                cc.drawText(String.format("%+4.1fg", gaugez), scaleX(1900), scaleY(1000), paint);
                cc.drawText(String.format("%+4.1fg", gaugex), scaleX(2200), scaleY(1000), paint);
            }
        } else {
            cc.drawText("Trying to connect to tire...",scaleX(370),scaleY(1200),paint);
        }

        paint.setStyle(Paint.Style.STROKE);

        // TEMPERATURE scale
        paint.setColor(BLK);
        for (i=0; i<9; i++) {
            cc.drawLine(scaleX(1100),scaleY(i*70+150),scaleX(1300),scaleY(i*70+150),paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GRY);
        cc.drawCircle(scaleX(1200),scaleY(800),scaleX(100),paint);
        cc.drawRect(scaleX(1150),scaleY(100),scaleX(1250),scaleY(800),paint);
        paint.setColor(RED);
        cc.drawCircle(scaleX(1200),scaleY(800),scaleX(70),paint);
        if (showrwbtns)
            cc.drawRect(scaleX(1180),scaleY((float)(150+70*(150-gauget)/25.0)),scaleX(1220),scaleY(800),paint);

        paint.setColor(BLU);
        paint.setTextSize(scaleX(40));
        for (i=0; i<9; i++) {
            if (i%2==0) cc.drawText(String.format("%+4d",150-i*25),scaleX(1330),scaleY(i*70+150+15),paint);
        }

        // BATTERY level
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(BLK);
        paint.setStrokeWidth(scaleX(15));
        cc.drawRoundRect(scaleX(1550),scaleY(100),scaleX(1750),scaleY(900),scaleX(20),scaleX(20),paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(scaleX(5));
        cc.drawRect(scaleX(1610),scaleY(70),scaleX(1690),scaleY(100),paint);
        if (showrwbtns){
            if (gaugeb<2.1) paint.setColor(RED); else if (gaugeb<2.5) paint.setColor(ONG); else paint.setColor(GRN);
            // One 50-unit segment per 0.3 V, rounded: 3.0 V gives 10 segments and 2.2 V gives 7.
            // The color is red below 2.1 V, orange below 2.5 V and green otherwise.
            for (i=0; i<(int)(gaugeb/0.3+0.5); i++){
                cc.drawRect(scaleX(1570),scaleY(830-i*65),scaleX(1730),scaleY(880-i*65),paint);
            }
        }

        // ACCELEROMETER scales
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(scaleX(10));
        paint.setTextSize(scaleX(50));
        paint.setColor(BLK);
        // Z-axis scale
        cc.drawLine(scaleX(2000),scaleY(100),scaleX(2000),scaleY(900),paint);
        cc.drawLine(scaleX(1980),scaleY(160),scaleX(2000),scaleY(100),paint);
        cc.drawLine(scaleX(2020),scaleY(160),scaleX(2000),scaleY(100),paint);
        cc.drawText("+Z",scaleX(1960),scaleY(80),paint);
        // X-axis scale
        cc.drawLine(scaleX(2300),scaleY(100),scaleX(2300),scaleY(900),paint);
        cc.drawLine(scaleX(2280),scaleY(160),scaleX(2300),scaleY(100),paint);
        cc.drawLine(scaleX(2320),scaleY(160),scaleX(2300),scaleY(100),paint);
        cc.drawText("+X",scaleX(2260),scaleY(80),paint);
        //
        paint.setColor(BLU);
        cc.drawText("+400",scaleX(2050),scaleY(220),paint);
        cc.drawText(" 0",scaleX(2050),scaleY(560),paint);
        cc.drawText("-400",scaleX(2050),scaleY(900),paint);
        //
        cc.drawText("+100",scaleX(2350),scaleY(255),paint);
        cc.drawText(" 0",scaleX(2350),scaleY(555),paint);
        cc.drawText("-100",scaleX(2350),scaleY(855),paint);

        if (showrwbtns) {

            // accelerometer z-axis value
            paint.setStrokeWidth(scaleX(30));
            paint.setColor(RED);
            // Maps gaugez onto the tick scale at 85 units per 100 g: +400 gives 200, 0 gives 540
            // and -400 gives 880.
            float y=(float)(200+85*(400.0-gaugez)/100.0);
            cc.drawLine(scaleX(1950),scaleY(y),scaleX(2050),scaleY(y),paint);

            // accelerometer x-axis value
            y=(float)(240+60*(100.0-gaugex)/20.0);
            cc.drawLine(scaleX(2250),scaleY(y),scaleX(2350),scaleY(y),paint);
        }

        // lines of the accelerometer scales
        paint.setColor(BLK);
        // The thicker tick marks zero on each scale: i=4 and i=5 both land at y=540.
        for (i=0; i<9; i++) {
            if (i==4) paint.setStrokeWidth(scaleX(20)); else paint.setStrokeWidth(scaleX(10));
            cc.drawLine(scaleX(1970),scaleY(i*85+200),scaleX(2030),scaleY(i*85+200),paint);
        }
        for (i=0; i<11; i++) {
            if (i==5) paint.setStrokeWidth(scaleX(20)); else paint.setStrokeWidth(scaleX(10));
            cc.drawLine(scaleX(2270),scaleY(i*60+240),scaleX(2330),scaleY(i*60+240),paint);
        }

        if (showrwbtns) {
            String salrt;

            // bottom values
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(scaleX(50));
            paint.setColor(BLK);
            // status
            if (status>=0xf0) salrt=String.format("0x%02X %s",status,statuserror[status-0xe0]);
            else if (status>=0xe0) salrt=String.format("0x%02X %s",status,statuserror[status-0xe0]);
            else if (status==0) salrt=String.format("0x%02X Parking",status);
            else salrt=String.format("0x%02X Motion",status);
            cc.drawText(String.format("Counter: %d   Status: %s",cnt,salrt),scaleX(1300),scaleY(1125),paint);
            // debugging
            if (dtms<10000)
                cc.drawText(String.format("Last update: %dms ago, RSSI was %ddBm",dtms,rssi),scaleX(1300),scaleY(1200),paint);
            else
                cc.drawText(String.format("Last update: %6.1fs ago, RSSI was %ddBm",dtms/1000.0F,rssi),scaleX(1300),scaleY(1200),paint);
        }
        if (showrwbtns) ManageRegButtons(cc);
    }

    /**
     * Info page: raw codes on the left with the bit fields of code1 spelled out, converted values
     * on the right in hex and decimal. The status line and buttons appear only while showrwbtns is
     * set.
     */
    private void ShowInfo(Canvas cc){
        String s, salrt;

        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);     // white background
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(scaleX(50));
        paint.setColor(BLK);
        // left side: values from the BLE-tire
        cc.drawText(String.format("Firmware (CODE0):           0x%02X",code0),scaleX(100),scaleY(100),paint);

        cc.drawText(String.format("Device Description (CODE1): 0x%02X uuupxxab",code1),scaleX(100),scaleY(200),paint);

        // bits showing MCU version
        cc.drawText(String.format("   uuu=%d%d%d  MCU version %d",
                code1>>7&1,code1>>6&1,code1>>5&1,code1>>5),
                scaleX(100),scaleY(275),paint);

        s=String.format("    pb=%d%d",
                code1>>4&1,code1&1);
        // Bit 4 (p) and bit 0 (b) together pick the pressure range. For 0x95 both are set, so 0x11
        // gives 100-1500kPa.
        switch(code1&0x11){
            case 0x00:
                s+="   Pressure 100-450kPa";
                break;
            case 0x01:
                s+="   Pressure undefined";
                break;
            case 0x10:
                s+="   Pressure 100-900kPa";
                break;
            case 0x11:
                s+="   Pressure 100-1500kPa";
                break;
        }
        cc.drawText(s,scaleX(100),scaleY(350),paint);

        s=String.format("    xx=%d%d",
                code1>>3&1,code1>>2&1);
        // Bits 3 and 2 name the accelerometers fitted; 0x95 has only bit 2 set, so Z-axis only.
        // Bit 1 then selects the Z range.
        switch(code1&0xc){
            case 0x00:
                // no acceleration
                s+="   No accelerometers";
                break;
            case 0x04:
                // 1 accelerometer: Z-axis
                s+="   1 accelerometer: Z-axis";
                break;
            case 0x08:
                // 1 accelerometer: X-axis
                s+="   1 accelerometer: X-axis";
                break;
            case 0x0c:
                // 2 accelerometer: X and Z
                s+="   2 accelerometers: X and Z";
                break;
        }
        cc.drawText(s,scaleX(100),scaleY(425),paint);

        s=String.format("     a=%d",code1>>1&1);
        if ((code1>>1&1)!=0) s+="    Z-axis extended -270/+400g";
        else s+="    Z-axis standard -240/+270g";
        cc.drawText(s,scaleX(100),scaleY(500),paint);

        cc.drawText(String.format("Device ID (CODE2):          0x%02X",code2),scaleX(100),scaleY(675),paint);
        cc.drawText(String.format("Device ID (CODE3):          0x%02X",code3),scaleX(100),scaleY(775),paint);
        cc.drawText(String.format("Device ID (CODE4):          0x%02X",code4),scaleX(100),scaleY(875),paint);
        cc.drawText(String.format("Device ID (CODE5):          0x%02X",code5),scaleX(100),scaleY(975),paint);

        // right side: derived values converted/known by the application
        cc.drawText("             hex           decimal",scaleX(1500),scaleY(100),paint);
        paint.setColor(BLU);
        cc.drawText(String.format("Status Code: 0x%02X          %d",status,status),scaleX(1500),scaleY(200),paint);
        cc.drawText(String.format("Device:      0x%02X          %d",dev,dev),scaleX(1500),scaleY(300),paint);
        // Names exist only for dev up to 21; larger values print unknown.
        if (dev<=21) s=devicename[dev];
        else s="unknown";
        cc.drawText(String.format("Device Name: %s",s),scaleX(1500),scaleY(400),paint);
        cc.drawText(String.format("Pressure:    0x%04X        %d",pressure,pressure),scaleX(1500),scaleY(500),paint);
        cc.drawText(String.format("Acc-Z:       0x%04X        %d",accelZ,accelZ),scaleX(1500),scaleY(600),paint);
        cc.drawText(String.format("Acc-X:       0x%04X        %d",accelX,accelX),scaleX(1500),scaleY(700),paint);
        cc.drawText(String.format("Battery:     0x%04X        %d",battery,battery),scaleX(1500),scaleY(800),paint);
        cc.drawText(String.format("Temperature: 0x%04X        %d",temperature,temperature),scaleX(1500),scaleY(900),paint);

        if (showrwbtns){
            // bottom values
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(scaleX(50));
            paint.setColor(BLK);
            // status
            if (status>=0xf0) salrt=String.format("0x%02X %s",status,statuserror[status-0xe0]);
            else if (status>=0xe0) salrt=String.format("0x%02X %s",status,statuserror[status-0xe0]);
            else if (status==0) salrt=String.format("0x%02X Parking",status);
            else salrt=String.format("0x%02X Motion",status);
            cc.drawText(String.format("Counter: %d   Status: %s",cnt,salrt),scaleX(1300),scaleY(1125),paint);
            // debugging
            if (dtms<10000)
                cc.drawText(String.format("Last update: %dms ago, RSSI was %ddBm",dtms,rssi),scaleX(1300),scaleY(1200),paint);
            else
                cc.drawText(String.format("Last update: %6.1fs ago, RSSI was %ddBm",dtms/1000.0F,rssi),scaleX(1300),scaleY(1200),paint);
        }

        if (showrwbtns) ManageRegButtons(cc);
    }

    /**
     * BLE page: the name and address from setnamemac at top right, then the standard
     * characteristic values listed by their 16-bit UUIDs. Each shows ??? until set.
     */
    private void ShowBLE(Canvas cc){
        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setTextSize(scaleX(100));
        paint.setStyle(Paint.Style.FILL);
        cc.drawText("BLE Information",scaleX(50),scaleY(125),paint);

        paint.setColor(MAG);
        paint.setTextSize(scaleY(65));
        cc.drawText(bnam,scaleX(1470),scaleY(100),paint);
        cc.drawText(bmac,scaleX(1470),scaleY(200),paint);

        paint.setColor(BLK);
        /* characteristics already known */
        cc.drawText("0x2A00 Device Name       = "+ble2a00,   scaleX(150),scaleY(300),paint);
        cc.drawText("0x2A29 Manufacturer Name = "+ble2a29,   scaleX(150),scaleY(400),paint);
        cc.drawText("0x2A24 Model Number      = "+ble2a24,   scaleX(150),scaleY(500),paint);
        cc.drawText("0x2A25 Serial Number     = "+ble2a25,   scaleX(150),scaleY(600),paint);
        cc.drawText("0x2A26 Firmware Revision = "+ble2a26,   scaleX(150),scaleY(700),paint);
        cc.drawText("0x2A27 Hardware Revision = "+ble2a27,   scaleX(150),scaleY(800),paint);
        cc.drawText("0x2A28 Software Revision = "+ble2a28,   scaleX(150),scaleY(900),paint);
        cc.drawText("0x2A19 Battery Level     = "+ble2a19,   scaleX(150),scaleY(1000),paint);
        if (showrwbtns) ManageRegButtons(cc);
    }

    /**
     * Page 25 shows only its title and, while showrwbtns is set, the buttons enabled there
     * (20..28).
     */
    private void ShowTestButtons(Canvas cc){
        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setTextSize(scaleX(100));
        paint.setStyle(Paint.Style.FILL);
        cc.drawText("Test Buttons",scaleX(50),scaleY(125),paint);

        if (showrwbtns) ManageRegButtons(cc);
    }

    /**
     * RSSI to design y in integer math: (105+n)*1390/110+25. -100 dBm gives 88 and 0 dBm gives
     * 1351, so stronger signals plot lower on screen.
     */
    private int rssiToY(int n){
        return (105+n)*(1440-50)/110+25;
    }
    /**
     * Delay to design y, rising 1.2 units per ms from 1352: 0 ms gives 1352 and 1000 ms gives 152.
     */
    private int delayToY(int n){
        return 1440-n*6/5-88;
    }
    /**
     * Geolocation page: axes, RSSI and delay ticks, the current values with their running min/max,
     * then the two history polylines and the enabled button.
     */
    private void ShowGeolocation(Canvas cc){
        int i, x0, x1, y0, y1, v;

        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setStrokeWidth(scaleX(10));
        paint.setColor(BLK);
        paint.setStyle(Paint.Style.FILL);
        cc.drawLine(scaleX(200),scaleY(25),scaleX(200),scaleY(1440-25),paint);
        cc.drawLine(scaleX(200),scaleY(1440-25),scaleX(2560-25),scaleY(1440-25),paint);

        paint.setTextSize(scaleX(40));
        paint.setColor(RED);
        for (v=-100; v<=0; v+=25){
            cc.drawLine(scaleX(200),scaleY(rssiToY(v)),scaleX(250),scaleY(rssiToY(v)),paint);
            cc.drawText(String.format("%+4ddBm",v),scaleX(260),scaleY(rssiToY(v)+10),paint);
        }

        paint.setColor(BLU);
        for (v=0; v<=1000; v+=200){
            cc.drawLine(scaleX(150),scaleY(delayToY(v)),scaleX(200),scaleY(delayToY(v)),paint);
            cc.drawText(String.format("%4dms",v),scaleX(5),scaleY(delayToY(v)+20),paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED);
        paint.setTextSize(scaleX(75));
        cc.drawText(String.format("RSSI=%+4ddBm",rssi),scaleX(500),scaleY(150),paint);
        paint.setTextSize(scaleX(50));
        cc.drawText(String.format("min=%+4ddBm  max=%+4ddBm",grssimin,grssimax),scaleX(1200),scaleY(150),paint);
        paint.setColor(BLU);
        paint.setTextSize(scaleX(75));
        cc.drawText(String.format("  dt=%4dms",dtgeo),scaleX(500),scaleY(250),paint);
        paint.setTextSize(scaleX(50));
        cc.drawText(String.format("min=%4dms   max=%4dms",gdelaymin,gdelaymax),scaleX(1200),scaleY(250),paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RED);
        // The newest sample sits at the right edge and each older one 25 units further left, so
        // 100 samples span 2475 units; the first segment has zero length. Slots never filled still
        // hold 0 and plot as 0 dBm and 0 ms.
        x0=0; y0=rssiToY(grssi[0]);
        for (i=0; i<maxgraph; i++){
            x1=25*i; y1=rssiToY(grssi[i]);
            cc.drawLine(scaleX(XX-x0),scaleY(y0),scaleX(XX-x1),scaleY(y1),paint);
            x0=x1; y0=y1;
        }
        paint.setColor(BLU);
        x0=0; y0=delayToY(gdelay[0]);
        for (i=0; i<maxgraph; i++){
            x1=25*i; y1=delayToY(gdelay[i]);
            cc.drawLine(scaleX(XX-x0),scaleY(y0),scaleX(XX-x1),scaleY(y1),paint);
            x0=x1; y0=y1;
        }

        ManageRegButtons(cc);
    }

    private void ShowNew(Canvas cc){
        paint.setColor(GRY);
        paint.setStyle(Paint.Style.FILL);     // grey
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setColor(WHI);
        paint.setStyle(Paint.Style.FILL);     // white
        cc.drawRect(scaleX(20),scaleY(150),scaleX(XX-20),scaleY(YY-20),paint);
        paint.setColor(BLU);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaleY(20));
        cc.drawRect(scaleX(0),scaleY(0),scaleX(XX),scaleY(YY),paint);

        paint.setTextSize(scaleX(75));
        paint.setStyle(Paint.Style.FILL);
        // Bold only for this list; monospace is restored below because the next page draws with
        // the same Paint.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(BLK);

        cc.drawText("New Exclusive Features (not implemented yet)",scaleX(50),scaleY(100),paint);
        cc.drawText("Keeps track of all accumulated sensor data   ",scaleX(750),scaleY(400),paint);
        cc.drawText("Runs algorithms to identify tire position    ",scaleX(750),scaleY(600),paint);
        cc.drawText("Shows Phone Info and Latitude/Longitude      ",scaleX(750),scaleY(800),paint);
        cc.drawText("Stores all logged sensor data in a local file",scaleX(750),scaleY(1000),paint);
        cc.drawText("Pushes all logged sensor data to the cloud   ",scaleX(750),scaleY(1200),paint);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(scaleX(50));
        ManageRegButtons(cc);
        ManageRadButtons(cc);
    }

    /**
     * Draws each button that is flagged visible and whose filter character is '-': a rounded
     * rectangle filled in its palette color, a black outline 10 units wide (30 when it is selreg
     * and mtn is 1), and its text at x0+txtdx, bottom+txtdy. The corner radius of 20 is in pixels
     * and does not scale.
     */
    private void ManageRegButtons(Canvas cc){
        int i;
        // manage registered buttons
        for (i=0; i<maxregbtns; i++){
            if (regbtn[i][4]!=0 && filtregbtns.charAt(i)=='-'){
                paint.setTextSize(scaleIntX(regbtn[i][5]));
                paint.setStyle(Paint.Style.FILL);
                recf.set(scaleX(regbtn[i][0]), scaleY(regbtn[i][1]), scaleX(regbtn[i][0]+regbtn[i][2]), scaleY(regbtn[i][1]+regbtn[i][3]));
                paint.setColor(Col[regbtn[i][6]]);
                cc.drawRoundRect(recf,20,20,paint);

                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(scaleX(10)); paint.setColor(BLK);
                if (selreg==i && mtn==1) paint.setStrokeWidth(scaleX(30));
                cc.drawRoundRect(recf,20,20,paint);

                paint.setColor(BLK); paint.setStyle(Paint.Style.FILL);
                cc.drawText(sregbtn[i],scaleX(regbtn[i][0]+regbtn[i][7]),scaleY(regbtn[i][1]+regbtn[i][3]+regbtn[i][8]),paint);
            }
        }
    }
    /**
     * Draws each radio group that is flagged visible and enabled: a red disc under selected items,
     * circle outlines for items with non-empty labels, the group title, then the labels for items
     * below maxitems. Item j sits at column j/rows and row j%cols; with 3 rows and 3 cols, item 4
     * is at (rx0+rdx, ry0+rdy).
     */
    private void ManageRadButtons(Canvas cc){
        int i, j;
        int rx0, ry0, rdx, rdy, rgrpsiz, rtxtsiz, rcirrad, rgrpcol, rtxtcol, rcircol,
            rmaxitems, rcols, rrows, rgrpdx, rgrpdy, rtxtdx, rtxtdy;

        paint.setStrokeWidth(scaleX(10));

        for (i=0; i<maxradgrps; i++){
            if (radgrp[i][4]!=0 && filtradgrps.charAt(i)=='-'){

                rx0=radgrp[i][0];
                ry0=radgrp[i][1];
                rdx=radgrp[i][2];
                rdy=radgrp[i][3];
                rgrpsiz=radgrp[i][5];
                rtxtsiz=radgrp[i][6];
                rcirrad=radgrp[i][7];
                rgrpcol=radgrp[i][8];
                rtxtcol=radgrp[i][9];
                rcircol=radgrp[i][10];
                rmaxitems=radgrp[i][11];
                rcols=radgrp[i][12];
                rrows=radgrp[i][13];
                rgrpdx=radgrp[i][14];
                rgrpdy=radgrp[i][15];
                rtxtdx=radgrp[i][16];
                rtxtdy=radgrp[i][17];

                // circles
                for (j=0; j<(rcols*rrows); j++){
                    if ((j<rmaxitems) && (sradbtn[i][j].length()>0)){
                        if (radsel[i][j]!=0){
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(RED);
                            cc.drawCircle(scaleX(j/rrows*rdx+rx0),scaleY(j%rcols*rdy+ry0),scaleY(rcirrad),paint);
                        }
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(Col[rcircol]);
                        cc.drawCircle(scaleX(j/rrows*rdx+rx0),scaleY(j%rcols*rdy+ry0),scaleY(rcirrad),paint);
                    }
                }
                // group text
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Col[rgrpcol]);
                paint.setTextSize(scaleY(rgrpsiz));
                cc.drawText(sradgrp[i],scaleX(rx0+rgrpdx),scaleY(ry0+rgrpdy),paint);

                paint.setColor(Col[rtxtcol]);
                paint.setTextSize(scaleY(rtxtsiz));
                for (j=0; j<(rcols*rrows); j++){
                    if (j<rmaxitems){
                        cc.drawText(sradbtn[i][j],scaleX(j/rrows*rdx+rx0+rtxtdx),scaleY(j%rcols*rdy+ry0+rtxtdy),paint);
                    }
                }
            }
        }
    }

    // Global Parameters
    private final int maxicons, maxregbtns, maxregbtnelts, maxradgrps, maxradbtnelts, maxradbtns;
    private final int maxlogs, maxtires, maxvalues, maxtirecols, maxgraph;
    /**
     * Palette entries built with Color.rgb in the constructor and gathered in Col.
     */
    private final int BLK, WHI, RED, GRN, BLU, CYA, MAG, YEL, MAR, DGR, NAV, TEA, PLE, OLI,
                      SGR, COR, SAL, VIO, ONG, PNK, BRO, GRY, SIL;
    private final int Col[];
    private final String[] statuserror, devicename;
    /**
     * Design-space width and height that all layout numbers refer to.
     */
    private final int XX, YY;
    private final String tires;
    /**
     * Number of advertisement slots cleared by clradv and written by setadvpkt, setbdrssi and
     * setbdnam.
     */
    private final int dupmaxdevices;

    // Drawing state
    private Paint paint;
    /**
     * Current view size in pixels and the size of the last layout; onDraw compares the two.
     */
    private int sW, sH, oldsW, oldsH;
    /**
     * One row per push button: x, y, width, height, show, text size, color, text dx, text dy.
     */
    private int[][] regbtn; private String[] sregbtn;     // nb, xy, so, te, re
    /**
     * One row per radio group, 18 ints in addradgroup order; slot 11 is maxitems, 12 cols and 13
     * rows.
     */
    private int[][] radgrp; private String[] sradgrp;     // nb, xy
    /**
     * Per-item selection flags (nonzero means selected) and label texts.
     */
    private int[][] radsel; private String[][] sradbtn;   // nb, xy
    /**
     * One rectangle reused for every bitmap destination and button outline.
     */
    private RectF recf;
    private int mtn, selreg;
    private int mainview, datatype;
    private Bitmap[] bmtire;
    private Bitmap bmcar, bmpres, bmtemp, bminfo, bmalrt, bmbatt, bmaccl, bmlogb, bminew, bmabou;
    private Bitmap belogo;
    private String[] units, sread;
    private String[][] values;
    /**
     * showrwbtns gates the live readings and the buttons on pages 20 to 25.
     */
    private boolean showabout, showrwbtns;
    private Path path;
    private int show1of3;
    private double pmax;
    private int rssi, dtms, tire;
    /**
     * Page filters set by setgui: '-' at position i enables button or group i.
     */
    private String filtregbtns, filtradgrps;
    private int guiPage;
    private String[] slog;
    /**
     * Palette index for each log line, parallel to slog.
     */
    private int[] clog;
    private int code0, code1, code2, code3, code4, code5,
                cnt, status, dev, accelX, accelZ, battery, temperature, pressure;
    private double gaugep, gauget, gaugeb, gaugez, gaugex;
    private String[] advpkt; private int[] bdrssi; private String[] dupbdnam;
    private boolean[] foundtire;
    private int[] tirecol;
    private String bnam, bmac;
    /**
     * Sample histories, newest first, with running bounds that resetminmaxrssidelay restores.
     */
    private int dtgeo, grssi[], gdelay[], grssimin, grssimax, gdelaymin, gdelaymax;
    private String ble2a00, ble2a29, ble2a24, ble2a25, ble2a26, ble2a27, ble2a28, ble2a19;
    private String ubles_srvuuid, ubles_rchuuid, ubles_wchuuid, ubles_dscuuid;

    // Programmable Parameters
    private int marginX, marginY, dx, dy, spacingFactor;            // Macro-parameters
    /**
     * Car-page layout in design units, filled by CalculateScreenPositions.
     */
    private int topmargin, rgtmargin, x0_carimg, y0_carimg, dx_carimg, dy_carimg, dx_tire, dy_tire;   // Image only
    private int x0_rf, y0_rf, x0_lf, y0_lf, x0_rr, y0_rr, x0_lr, y0_lr;
    private int x0_carbox, y0_carbox, dx_carbox, dy_carbox;
    /**
     * Vertical pixels per design unit divided by horizontal pixels per design unit.
     */
    private float ratiofix;

}
