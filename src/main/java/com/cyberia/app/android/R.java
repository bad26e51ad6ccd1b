package com.cyberia.app.android;

public final class R {

  public static final class mipmap {
    public static int mipmapRes = 2131492864;
  }

  public static final class drawable {
    public static int drawableResA = 2131165299;
    public static int drawableResB = 2131165300;
    public static int drawableResC = 2131165301;
    public static int drawableResD = 2131165302;
    public static int drawableResE = 2131165303;
    public static int drawableResF = 2131165322;
  }

  public static final class string {
    public static int stringResA = 2131623989;
    public static int stringResB = 2131623990;
    public static int stringResC = 2131623991;
    public static int stringResD = 2131623992;
    public static int stringResE = 2131623993;
    public static int stringResF = 2131623994;
    public static int stringResG = 2131623995;
    public static int stringResH = 2131623996;
    public static int stringResI = 2131623997;
    public static int stringResJ = 2131623998;
    public static int stringResK = 2131623999;
    public static int stringResL = 2131624000;
    public static int stringResM = 2131624001;
    public static int stringResN = 2131624002;
    public static int stringResO = 2131624003;
    public static int stringResP = 2131624004;
    public static int stringResQ = 2131624005;
    public static int stringResR = 2131624006;
    public static int stringResS = 2131624007;
    public static int stringResT = 2131624008;
    public static int stringResU = 2131624009;
    public static int stringResV = 2131624010;
    public static int stringResW = 2131624011;
    public static int stringResX = 2131624012;
    public static int stringResY = 2131624013;
    public static int stringResZ = 2131624014;
    public static int stringResLowerA = 2131623963;
    public static int stringResAltA = 2131624015;
    public static int stringResLowerB = 2131623964;
    public static int stringResAltB = 2131624016;
    public static int stringResLowerC = 2131623965;
    public static int stringResAltC = 2131624017;
    public static int stringResLowerD = 2131623966;
    public static int stringResAltD = 2131624018;
    public static int stringResLowerE = 2131623967;
    public static int stringResAltE = 2131624019;
    public static int stringResLowerF = 2131623968;
    public static int stringResAltF = 2131624020;
    public static int stringResLowerG = 2131623969;
    public static int stringResAltG = 2131624021;
    public static int stringResLowerH = 2131623970;
    public static int stringResAltH = 2131624022;
    public static int stringResLowerI = 2131623971;
    public static int stringResAltI = 2131624023;
    public static int stringResLowerJ = 2131623972;
    public static int stringResAltJ = 2131624024;
    public static int stringResLowerK = 2131623973;
    public static int stringResAltK = 2131624025;
    public static int stringResLowerL = 2131623974;
    public static int stringResAltL = 2131624026;
    public static int stringResLowerM = 2131623975;
    public static int stringResAltM = 2131624031;
    public static int stringResLowerN = 2131623976;
    public static int stringResAltN = 2131624111;
    public static int stringResLowerO = 2131623977;
    public static int stringResAltO = 2131624112;
    public static int stringResLowerP = 2131623978;
    public static int stringResAltP = 2131624120;
    public static int stringResLowerQ = 2131623979;
    public static int stringResAltQ = 2131624160;
    public static int stringResLowerR = 2131623980;
    public static int stringResLowerS = 2131623981;
    public static int stringResLowerT = 2131623982;
    public static int stringResLowerU = 2131623983;
    public static int stringResLowerV = 2131623984;
    public static int stringResLowerW = 2131623985;
    public static int stringResLowerX = 2131623986;
    public static int stringResLowerY = 2131623987;
    public static int stringResLowerZ = 2131623988;
  }

  public static final class raw {
    public static int rawRes = 2131558400;
  }

  public static final class style {
    public static int styleResA = 2131689636;
    public static int styleResB = 2131689637;
    public static int styleResC = 2131689786;
  }

  public static final class xml {
    public static int xmlRes = 2131820544;
  }
}
