/*
 * Gives string resource ids as public static int fields for other code to read. The 445 fields
 * named string plus a letter and an optional digit receive numeric literals in a single static
 * block. The remaining named fields copy their values from R.string. Class initialization runs
 * once, on first access to any field, in source order, so the literal block finishes before any
 * R-backed field is read. No code here fetches any text; each field carries only the id that a
 * caller passes to a resource lookup.
 */
package com.dalsabex.pelnedex;

/**
 * Abstract and purely static: it holds ids, and no code needs an instance of it.
 */
public abstract class StringResources {
  /**
   * Uppercase letters A, B and C have variants 0 through 7, giving nine fields each. D through Z
   * stop at 6, so stringD7 to stringZ7 do not exist.
   */
  public static int stringA;
  
  public static int stringA0;
  
  public static int stringA1;
  
  public static int stringA2;
  
  public static int stringA3;
  
  public static int stringA4;
  
  public static int stringA5;
  
  public static int stringA6;
  
  public static int stringA7;
  
  public static int stringB;
  
  public static int stringB0;
  
  public static int stringB1;
  
  public static int stringB2;
  
  public static int stringB3;
  
  public static int stringB4;
  
  public static int stringB5;
  
  public static int stringB6;
  
  public static int stringB7;
  
  public static int stringC;
  
  public static int stringC0;
  
  public static int stringC1;
  
  public static int stringC2;
  
  public static int stringC3;
  
  public static int stringC4;
  
  public static int stringC5;
  
  public static int stringC6;
  
  public static int stringC7;
  
  /**
   * From stringD onward the uppercase letters have eight fields each, one fewer than A to C.
   */
  public static int stringD;
  
  public static int stringD0;
  
  public static int stringD1;
  
  public static int stringD2;
  
  public static int stringD3;
  
  public static int stringD4;
  
  public static int stringD5;
  
  public static int stringD6;
  
  public static int stringE;
  
  public static int stringE0;
  
  public static int stringE1;
  
  public static int stringE2;
  
  public static int stringE3;
  
  public static int stringE4;
  
  public static int stringE5;
  
  public static int stringE6;
  
  public static int stringF;
  
  public static int stringF0;
  
  public static int stringF1;
  
  public static int stringF2;
  
  public static int stringF3;
  
  public static int stringF4;
  
  public static int stringF5;
  
  public static int stringF6;
  
  public static int stringG;
  
  public static int stringG0;
  
  public static int stringG1;
  
  public static int stringG2;
  
  public static int stringG3;
  
  public static int stringG4;
  
  public static int stringG5;
  
  public static int stringG6;
  
  public static int stringH;
  
  public static int stringH0;
  
  public static int stringH1;
  
  public static int stringH2;
  
  public static int stringH3;
  
  public static int stringH4;
  
  public static int stringH5;
  
  public static int stringH6;
  
  public static int stringI;
  
  public static int stringI0;
  
  public static int stringI1;
  
  public static int stringI2;
  
  public static int stringI3;
  
  public static int stringI4;
  
  public static int stringI5;
  
  public static int stringI6;
  
  public static int stringJ;
  
  public static int stringJ0;
  
  public static int stringJ1;
  
  public static int stringJ2;
  
  public static int stringJ3;
  
  public static int stringJ4;
  
  public static int stringJ5;
  
  public static int stringJ6;
  
  public static int stringK;
  
  public static int stringK0;
  
  public static int stringK1;
  
  public static int stringK2;
  
  public static int stringK3;
  
  public static int stringK4;
  
  public static int stringK5;
  
  public static int stringK6;
  
  public static int stringL;
  
  public static int stringL0;
  
  public static int stringL1;
  
  public static int stringL2;
  
  public static int stringL3;
  
  public static int stringL4;
  
  public static int stringL5;
  
  public static int stringL6;
  
  public static int stringM;
  
  public static int stringM0;
  
  public static int stringM1;
  
  public static int stringM2;
  
  public static int stringM3;
  
  public static int stringM4;
  
  public static int stringM5;
  
  public static int stringM6;
  
  public static int stringN;
  
  public static int stringN0;
  
  public static int stringN1;
  
  public static int stringN2;
  
  public static int stringN3;
  
  public static int stringN4;
  
  public static int stringN5;
  
  public static int stringN6;
  
  public static int stringO;
  
  public static int stringO0;
  
  public static int stringO1;
  
  public static int stringO2;
  
  public static int stringO3;
  
  public static int stringO4;
  
  public static int stringO5;
  
  public static int stringO6;
  
  public static int stringP;
  
  public static int stringP0;
  
  public static int stringP1;
  
  public static int stringP2;
  
  public static int stringP3;
  
  public static int stringP4;
  
  public static int stringP5;
  
  public static int stringP6;
  
  public static int stringQ;
  
  public static int stringQ0;
  
  public static int stringQ1;
  
  public static int stringQ2;
  
  public static int stringQ3;
  
  public static int stringQ4;
  
  public static int stringQ5;
  
  public static int stringQ6;
  
  public static int stringR;
  
  public static int stringR0;
  
  public static int stringR1;
  
  public static int stringR2;
  
  public static int stringR3;
  
  public static int stringR4;
  
  public static int stringR5;
  
  public static int stringR6;
  
  public static int stringS;
  
  public static int stringS0;
  
  public static int stringS1;
  
  public static int stringS2;
  
  public static int stringS3;
  
  public static int stringS4;
  
  public static int stringS5;
  
  public static int stringS6;
  
  public static int stringT;
  
  public static int stringT0;
  
  public static int stringT1;
  
  public static int stringT2;
  
  public static int stringT3;
  
  public static int stringT4;
  
  public static int stringT5;
  
  public static int stringT6;
  
  public static int stringU;
  
  public static int stringU0;
  
  public static int stringU1;
  
  public static int stringU2;
  
  public static int stringU3;
  
  public static int stringU4;
  
  public static int stringU5;
  
  public static int stringU6;
  
  public static int stringV;
  
  public static int stringV0;
  
  public static int stringV1;
  
  public static int stringV2;
  
  public static int stringV3;
  
  public static int stringV4;
  
  public static int stringV5;
  
  public static int stringV6;
  
  public static int stringW;
  
  public static int stringW0;
  
  public static int stringW1;
  
  public static int stringW2;
  
  public static int stringW3;
  
  public static int stringW4;
  
  public static int stringW5;
  
  public static int stringW6;
  
  public static int stringX;
  
  public static int stringX0;
  
  public static int stringX1;
  
  public static int stringX2;
  
  public static int stringX3;
  
  public static int stringX4;
  
  public static int stringX5;
  
  public static int stringX6;
  
  public static int stringY;
  
  public static int stringY0;
  
  public static int stringY1;
  
  public static int stringY2;
  
  public static int stringY3;
  
  public static int stringY4;
  
  public static int stringY5;
  
  public static int stringY6;
  
  public static int stringZ;
  
  public static int stringZ0;
  
  public static int stringZ1;
  
  public static int stringZ2;
  
  public static int stringZ3;
  
  public static int stringZ4;
  
  public static int stringZ5;
  
  public static int stringZ6;
  
  /**
   * Lowercase letters a through z each have variants 0 through 7, nine fields per letter. They are
   * distinct from the uppercase fields of the same letter because Java names are case-sensitive.
   */
  public static int stringa;
  
  public static int stringa0;
  
  public static int stringa1;
  
  public static int stringa2;
  
  public static int stringa3;
  
  public static int stringa4;
  
  public static int stringa5;
  
  public static int stringa6;
  
  public static int stringa7;
  
  public static int stringb;
  
  public static int stringb0;
  
  public static int stringb1;
  
  public static int stringb2;
  
  public static int stringb3;
  
  public static int stringb4;
  
  public static int stringb5;
  
  public static int stringb6;
  
  public static int stringb7;
  
  public static int stringc;
  
  public static int stringc0;
  
  public static int stringc1;
  
  public static int stringc2;
  
  public static int stringc3;
  
  public static int stringc4;
  
  public static int stringc5;
  
  public static int stringc6;
  
  public static int stringc7;
  
  public static int stringd;
  
  public static int stringd0;
  
  public static int stringd1;
  
  public static int stringd2;
  
  public static int stringd3;
  
  public static int stringd4;
  
  public static int stringd5;
  
  public static int stringd6;
  
  public static int stringd7;
  
  public static int stringe;
  
  public static int stringe0;
  
  public static int stringe1;
  
  public static int stringe2;
  
  public static int stringe3;
  
  public static int stringe4;
  
  public static int stringe5;
  
  public static int stringe6;
  
  public static int stringe7;
  
  public static int stringf;
  
  public static int stringf0;
  
  public static int stringf1;
  
  public static int stringf2;
  
  public static int stringf3;
  
  public static int stringf4;
  
  public static int stringf5;
  
  public static int stringf6;
  
  public static int stringf7;
  
  public static int stringg;
  
  public static int stringg0;
  
  public static int stringg1;
  
  public static int stringg2;
  
  public static int stringg3;
  
  public static int stringg4;
  
  public static int stringg5;
  
  public static int stringg6;
  
  public static int stringg7;
  
  public static int stringh;
  
  public static int stringh0;
  
  public static int stringh1;
  
  public static int stringh2;
  
  public static int stringh3;
  
  public static int stringh4;
  
  public static int stringh5;
  
  public static int stringh6;
  
  public static int stringh7;
  
  public static int stringi;
  
  public static int stringi0;
  
  public static int stringi1;
  
  public static int stringi2;
  
  public static int stringi3;
  
  public static int stringi4;
  
  public static int stringi5;
  
  public static int stringi6;
  
  public static int stringi7;
  
  public static int stringj;
  
  public static int stringj0;
  
  public static int stringj1;
  
  public static int stringj2;
  
  public static int stringj3;
  
  public static int stringj4;
  
  public static int stringj5;
  
  public static int stringj6;
  
  public static int stringj7;
  
  public static int stringk;
  
  public static int stringk0;
  
  public static int stringk1;
  
  public static int stringk2;
  
  public static int stringk3;
  
  public static int stringk4;
  
  public static int stringk5;
  
  public static int stringk6;
  
  public static int stringk7;
  
  public static int stringl;
  
  public static int stringl0;
  
  public static int stringl1;
  
  public static int stringl2;
  
  public static int stringl3;
  
  public static int stringl4;
  
  public static int stringl5;
  
  public static int stringl6;
  
  public static int stringl7;
  
  public static int stringm;
  
  public static int stringm0;
  
  public static int stringm1;
  
  public static int stringm2;
  
  public static int stringm3;
  
  public static int stringm4;
  
  public static int stringm5;
  
  public static int stringm6;
  
  public static int stringm7;
  
  public static int stringn;
  
  public static int stringn0;
  
  public static int stringn1;
  
  public static int stringn2;
  
  public static int stringn3;
  
  public static int stringn4;
  
  public static int stringn5;
  
  public static int stringn6;
  
  public static int stringn7;
  
  public static int stringo;
  
  public static int stringo0;
  
  public static int stringo1;
  
  public static int stringo2;
  
  public static int stringo3;
  
  public static int stringo4;
  
  public static int stringo5;
  
  public static int stringo6;
  
  public static int stringo7;
  
  public static int stringp;
  
  public static int stringp0;
  
  public static int stringp1;
  
  public static int stringp2;
  
  public static int stringp3;
  
  public static int stringp4;
  
  public static int stringp5;
  
  public static int stringp6;
  
  public static int stringp7;
  
  public static int stringq;
  
  public static int stringq0;
  
  public static int stringq1;
  
  public static int stringq2;
  
  public static int stringq3;
  
  public static int stringq4;
  
  public static int stringq5;
  
  public static int stringq6;
  
  public static int stringq7;
  
  public static int stringr;
  
  public static int stringr0;
  
  public static int stringr1;
  
  public static int stringr2;
  
  public static int stringr3;
  
  public static int stringr4;
  
  public static int stringr5;
  
  public static int stringr6;
  
  public static int stringr7;
  
  public static int strings;
  
  public static int strings0;
  
  public static int strings1;
  
  public static int strings2;
  
  public static int strings3;
  
  public static int strings4;
  
  public static int strings5;
  
  public static int strings6;
  
  public static int strings7;
  
  public static int stringt;
  
  public static int stringt0;
  
  public static int stringt1;
  
  public static int stringt2;
  
  public static int stringt3;
  
  public static int stringt4;
  
  public static int stringt5;
  
  public static int stringt6;
  
  public static int stringt7;
  
  public static int stringu;
  
  public static int stringu0;
  
  public static int stringu1;
  
  public static int stringu2;
  
  public static int stringu3;
  
  public static int stringu4;
  
  public static int stringu5;
  
  public static int stringu6;
  
  public static int stringu7;
  
  public static int stringv;
  
  public static int stringv0;
  
  public static int stringv1;
  
  public static int stringv2;
  
  public static int stringv3;
  
  public static int stringv4;
  
  public static int stringv5;
  
  public static int stringv6;
  
  public static int stringv7;
  
  public static int stringw;
  
  public static int stringw0;
  
  public static int stringw1;
  
  public static int stringw2;
  
  public static int stringw3;
  
  public static int stringw4;
  
  public static int stringw5;
  
  public static int stringw6;
  
  public static int stringw7;
  
  public static int stringx;
  
  public static int stringx0;
  
  public static int stringx1;
  
  public static int stringx2;
  
  public static int stringx3;
  
  public static int stringx4;
  
  public static int stringx5;
  
  public static int stringx6;
  
  public static int stringx7;
  
  public static int stringy;
  
  public static int stringy0;
  
  public static int stringy1;
  
  public static int stringy2;
  
  public static int stringy3;
  
  public static int stringy4;
  
  public static int stringy5;
  
  public static int stringy6;
  
  public static int stringy7;
  
  public static int stringz;
  
  public static int stringz0;
  
  public static int stringz1;
  
  public static int stringz2;
  
  public static int stringz3;
  
  public static int stringz4;
  
  public static int stringz5;
  
  public static int stringz6;
  
  public static int stringz7;
  
  static {
    // Each literal field above gets exactly one assignment here, in declaration order. If a line
    // is removed, that field keeps its default 0 and javac gives no warning. Until this block
    // runs, every field here reads 0, which another class could see only during a circular static
    // initialization.
    stringA = 2131886164;
    stringA0 = 2131886391;
    stringA1 = 2131886457;
    stringA2 = 2131886517;
    stringA3 = 2131886579;
    stringA4 = 2131886649;
    stringA5 = 2131886825;
    stringA6 = 2131887004;
    stringA7 = 2131887224;
    stringB = 2131886171;
    stringB0 = 2131886394;
    stringB1 = 2131886458;
    stringB2 = 2131886518;
    stringB3 = 2131886580;
    stringB4 = 2131886650;
    stringB5 = 2131886826;
    stringB6 = 2131887005;
    stringB7 = 2131887229;
    stringC = 2131886173;
    stringC0 = 2131886395;
    stringC1 = 2131886459;
    stringC2 = 2131886519;
    stringC3 = 2131886581;
    stringC4 = 2131886651;
    stringC5 = 2131886827;
    stringC6 = 2131887006;
    stringC7 = 2131887230;
    stringD = 2131886174;
    stringD0 = 2131886396;
    stringD1 = 2131886460;
    stringD2 = 2131886520;
    stringD3 = 2131886583;
    stringD4 = 2131886652;
    stringD5 = 2131886828;
    stringD6 = 2131887007;
    stringE = 2131886179;
    stringE0 = 2131886397;
    stringE1 = 2131886461;
    stringE2 = 2131886521;
    stringE3 = 2131886584;
    stringE4 = 2131886653;
    stringE5 = 2131886829;
    stringE6 = 2131887008;
    stringF = 2131886183;
    stringF0 = 2131886398;
    stringF1 = 2131886462;
    stringF2 = 2131886522;
    stringF3 = 2131886585;
    stringF4 = 2131886655;
    stringF5 = 2131886830;
    stringF6 = 2131887010;
    stringG = 2131886184;
    stringG0 = 2131886401;
    stringG1 = 2131886463;
    stringG2 = 2131886523;
    stringG3 = 2131886586;
    stringG4 = 2131886656;
    stringG5 = 2131886831;
    stringG6 = 2131887011;
    stringH = 2131886185;
    stringH0 = 2131886402;
    stringH1 = 2131886465;
    stringH2 = 2131886524;
    stringH3 = 2131886588;
    stringH4 = 2131886657;
    stringH5 = 2131886832;
    stringH6 = 2131887012;
    stringI = 2131886186;
    stringI0 = 2131886403;
    stringI1 = 2131886467;
    stringI2 = 2131886525;
    stringI3 = 2131886589;
    stringI4 = 2131886659;
    stringI5 = 2131886833;
    stringI6 = 2131887013;
    stringJ = 2131886191;
    stringJ0 = 2131886404;
    stringJ1 = 2131886468;
    stringJ2 = 2131886528;
    stringJ3 = 2131886597;
    stringJ4 = 2131886671;
    stringJ5 = 2131886834;
    stringJ6 = 2131887014;
    stringK = 2131886192;
    stringK0 = 2131886406;
    stringK1 = 2131886469;
    stringK2 = 2131886529;
    stringK3 = 2131886601;
    stringK4 = 2131886677;
    stringK5 = 2131886898;
    stringK6 = 2131887020;
    stringL = 2131886193;
    stringL0 = 2131886407;
    stringL1 = 2131886470;
    stringL2 = 2131886530;
    stringL3 = 2131886603;
    stringL4 = 2131886680;
    stringL5 = 2131886904;
    stringL6 = 2131887021;
    stringM = 2131886194;
    stringM0 = 2131886408;
    stringM1 = 2131886471;
    stringM2 = 2131886531;
    stringM3 = 2131886604;
    stringM4 = 2131886681;
    stringM5 = 2131886905;
    stringM6 = 2131887027;
    stringN = 2131886195;
    stringN0 = 2131886409;
    stringN1 = 2131886472;
    stringN2 = 2131886532;
    stringN3 = 2131886605;
    stringN4 = 2131886682;
    stringN5 = 2131886910;
    stringN6 = 2131887028;
    stringO = 2131886196;
    stringO0 = 2131886410;
    stringO1 = 2131886473;
    stringO2 = 2131886533;
    stringO3 = 2131886606;
    stringO4 = 2131886683;
    stringO5 = 2131886911;
    stringO6 = 2131887029;
    stringP = 2131886198;
    stringP0 = 2131886412;
    stringP1 = 2131886474;
    stringP2 = 2131886534;
    stringP3 = 2131886607;
    stringP4 = 2131886684;
    stringP5 = 2131886914;
    stringP6 = 2131887033;
    stringQ = 2131886216;
    stringQ0 = 2131886413;
    stringQ1 = 2131886475;
    stringQ2 = 2131886535;
    stringQ3 = 2131886608;
    stringQ4 = 2131886685;
    stringQ5 = 2131886915;
    stringQ6 = 2131887034;
    stringR = 2131886217;
    stringR0 = 2131886414;
    stringR1 = 2131886476;
    stringR2 = 2131886536;
    stringR3 = 2131886609;
    stringR4 = 2131886691;
    stringR5 = 2131886918;
    stringR6 = 2131887035;
    stringS = 2131886227;
    stringS0 = 2131886415;
    stringS1 = 2131886477;
    stringS2 = 2131886537;
    stringS3 = 2131886611;
    stringS4 = 2131886692;
    stringS5 = 2131886921;
    stringS6 = 2131887036;
    stringT = 2131886284;
    stringT0 = 2131886416;
    stringT1 = 2131886478;
    stringT2 = 2131886538;
    stringT3 = 2131886612;
    stringT4 = 2131886695;
    stringT5 = 2131886934;
    stringT6 = 2131887037;
    stringU = 2131886285;
    stringU0 = 2131886417;
    stringU1 = 2131886481;
    stringU2 = 2131886539;
    stringU3 = 2131886613;
    stringU4 = 2131886696;
    stringU5 = 2131886940;
    stringU6 = 2131887038;
    stringV = 2131886306;
    stringV0 = 2131886418;
    stringV1 = 2131886483;
    stringV2 = 2131886540;
    stringV3 = 2131886614;
    stringV4 = 2131886697;
    stringV5 = 2131886941;
    stringV6 = 2131887042;
    stringW = 2131886307;
    stringW0 = 2131886420;
    stringW1 = 2131886484;
    stringW2 = 2131886541;
    stringW3 = 2131886615;
    stringW4 = 2131886698;
    stringW5 = 2131886946;
    stringW6 = 2131887046;
    stringX = 2131886310;
    stringX0 = 2131886421;
    stringX1 = 2131886485;
    stringX2 = 2131886542;
    stringX3 = 2131886616;
    stringX4 = 2131886699;
    stringX5 = 2131886947;
    stringX6 = 2131887047;
    stringY = 2131886328;
    stringY0 = 2131886423;
    stringY1 = 2131886486;
    stringY2 = 2131886543;
    stringY3 = 2131886617;
    stringY4 = 2131886700;
    stringY5 = 2131886948;
    stringY6 = 2131887048;
    stringZ = 2131886330;
    stringZ0 = 2131886424;
    stringZ1 = 2131886487;
    stringZ2 = 2131886544;
    stringZ3 = 2131886618;
    stringZ4 = 2131886701;
    stringZ5 = 2131886949;
    stringZ6 = 2131887049;
    // The lowercase assignments follow all the uppercase ones. No line reads another field, so
    // their order does not change any value.
    stringa = 2131886109;
    stringa0 = 2131886333;
    stringa1 = 2131886425;
    stringa2 = 2131886488;
    stringa3 = 2131886545;
    stringa4 = 2131886619;
    stringa5 = 2131886716;
    stringa6 = 2131886950;
    stringa7 = 2131887050;
    stringb = 2131886110;
    stringb0 = 2131886342;
    stringb1 = 2131886426;
    stringb2 = 2131886489;
    stringb3 = 2131886546;
    stringb4 = 2131886621;
    stringb5 = 2131886717;
    stringb6 = 2131886951;
    stringb7 = 2131887051;
    stringc = 2131886111;
    stringc0 = 2131886343;
    stringc1 = 2131886428;
    stringc2 = 2131886490;
    stringc3 = 2131886547;
    stringc4 = 2131886623;
    stringc5 = 2131886718;
    stringc6 = 2131886952;
    stringc7 = 2131887052;
    stringd = 2131886112;
    stringd0 = 2131886344;
    stringd1 = 2131886429;
    stringd2 = 2131886491;
    stringd3 = 2131886548;
    stringd4 = 2131886624;
    stringd5 = 2131886719;
    stringd6 = 2131886953;
    // These literals are written into the source. If the string table is regenerated they stay as
    // they are, while the R-backed fields below follow the new R values.
    stringd7 = 2131887053;
    stringe = 2131886116;
    stringe0 = 2131886346;
    stringe1 = 2131886430;
    stringe2 = 2131886492;
    stringe3 = 2131886549;
    stringe4 = 2131886625;
    stringe5 = 2131886720;
    stringe6 = 2131886954;
    stringe7 = 2131887054;
    stringf = 2131886117;
    stringf0 = 2131886347;
    stringf1 = 2131886431;
    stringf2 = 2131886493;
    stringf3 = 2131886550;
    stringf4 = 2131886626;
    stringf5 = 2131886721;
    stringf6 = 2131886955;
    stringf7 = 2131887055;
    stringg = 2131886127;
    stringg0 = 2131886348;
    stringg1 = 2131886432;
    stringg2 = 2131886494;
    stringg3 = 2131886551;
    stringg4 = 2131886627;
    stringg5 = 2131886722;
    stringg6 = 2131886956;
    stringg7 = 2131887056;
    stringh = 2131886132;
    stringh0 = 2131886349;
    stringh1 = 2131886433;
    stringh2 = 2131886495;
    stringh3 = 2131886552;
    stringh4 = 2131886628;
    stringh5 = 2131886723;
    stringh6 = 2131886958;
    stringh7 = 2131887058;
    stringi = 2131886135;
    stringi0 = 2131886350;
    stringi1 = 2131886434;
    stringi2 = 2131886496;
    stringi3 = 2131886553;
    stringi4 = 2131886629;
    stringi5 = 2131886725;
    stringi6 = 2131886959;
    stringi7 = 2131887059;
    stringj = 2131886136;
    stringj0 = 2131886351;
    stringj1 = 2131886435;
    stringj2 = 2131886497;
    stringj3 = 2131886554;
    stringj4 = 2131886630;
    stringj5 = 2131886726;
    stringj6 = 2131886960;
    stringj7 = 2131887060;
    stringk = 2131886137;
    stringk0 = 2131886354;
    stringk1 = 2131886436;
    stringk2 = 2131886498;
    stringk3 = 2131886555;
    stringk4 = 2131886631;
    stringk5 = 2131886727;
    stringk6 = 2131886961;
    stringk7 = 2131887191;
    stringl = 2131886138;
    stringl0 = 2131886355;
    stringl1 = 2131886437;
    stringl2 = 2131886499;
    stringl3 = 2131886556;
    stringl4 = 2131886632;
    stringl5 = 2131886731;
    stringl6 = 2131886962;
    stringl7 = 2131887193;
    stringm = 2131886139;
    stringm0 = 2131886356;
    stringm1 = 2131886438;
    stringm2 = 2131886500;
    stringm3 = 2131886557;
    stringm4 = 2131886633;
    stringm5 = 2131886733;
    stringm6 = 2131886970;
    stringm7 = 2131887203;
    stringn = 2131886140;
    stringn0 = 2131886357;
    stringn1 = 2131886439;
    stringn2 = 2131886501;
    stringn3 = 2131886560;
    stringn4 = 2131886634;
    stringn5 = 2131886742;
    stringn6 = 2131886971;
    stringn7 = 2131887204;
    stringo = 2131886141;
    stringo0 = 2131886358;
    stringo1 = 2131886440;
    stringo2 = 2131886502;
    stringo3 = 2131886561;
    stringo4 = 2131886635;
    stringo5 = 2131886744;
    stringo6 = 2131886972;
    stringo7 = 2131887205;
    stringp = 2131886142;
    stringp0 = 2131886359;
    stringp1 = 2131886441;
    stringp2 = 2131886503;
    stringp3 = 2131886562;
    stringp4 = 2131886636;
    stringp5 = 2131886747;
    stringp6 = 2131886974;
    stringp7 = 2131887206;
    stringq = 2131886143;
    stringq0 = 2131886366;
    stringq1 = 2131886442;
    stringq2 = 2131886507;
    stringq3 = 2131886563;
    stringq4 = 2131886637;
    stringq5 = 2131886770;
    stringq6 = 2131886982;
    stringq7 = 2131887207;
    stringr = 2131886144;
    stringr0 = 2131886367;
    stringr1 = 2131886443;
    stringr2 = 2131886508;
    stringr3 = 2131886564;
    stringr4 = 2131886638;
    stringr5 = 2131886812;
    stringr6 = 2131886983;
    stringr7 = 2131887208;
    strings = 2131886145;
    strings0 = 2131886368;
    strings1 = 2131886444;
    strings2 = 2131886509;
    strings3 = 2131886565;
    strings4 = 2131886640;
    strings5 = 2131886813;
    strings6 = 2131886984;
    strings7 = 2131887209;
    stringt = 2131886146;
    stringt0 = 2131886369;
    stringt1 = 2131886445;
    stringt2 = 2131886510;
    stringt3 = 2131886572;
    stringt4 = 2131886641;
    stringt5 = 2131886814;
    stringt6 = 2131886997;
    stringt7 = 2131887210;
    stringu = 2131886147;
    stringu0 = 2131886370;
    stringu1 = 2131886446;
    stringu2 = 2131886511;
    stringu3 = 2131886573;
    stringu4 = 2131886642;
    stringu5 = 2131886815;
    stringu6 = 2131886998;
    stringu7 = 2131887211;
    stringv = 2131886148;
    stringv0 = 2131886371;
    stringv1 = 2131886449;
    stringv2 = 2131886512;
    stringv3 = 2131886574;
    stringv4 = 2131886643;
    stringv5 = 2131886816;
    stringv6 = 2131886999;
    stringv7 = 2131887212;
    stringw = 2131886149;
    stringw0 = 2131886379;
    stringw1 = 2131886450;
    stringw2 = 2131886513;
    stringw3 = 2131886575;
    stringw4 = 2131886644;
    stringw5 = 2131886821;
    stringw6 = 2131887000;
    stringw7 = 2131887213;
    stringx = 2131886150;
    stringx0 = 2131886380;
    stringx1 = 2131886454;
    stringx2 = 2131886514;
    stringx3 = 2131886576;
    stringx4 = 2131886645;
    stringx5 = 2131886822;
    stringx6 = 2131887001;
    stringx7 = 2131887215;
    stringy = 2131886151;
    stringy0 = 2131886382;
    stringy1 = 2131886455;
    stringy2 = 2131886515;
    stringy3 = 2131886577;
    stringy4 = 2131886647;
    stringy5 = 2131886823;
    stringy6 = 2131887002;
    stringy7 = 2131887218;
    stringz = 2131886163;
    stringz0 = 2131886389;
    stringz1 = 2131886456;
    stringz2 = 2131886516;
    stringz3 = 2131886578;
    stringz4 = 2131886648;
    stringz5 = 2131886824;
    stringz6 = 2131887003;
    stringz7 = 2131887220;
  }

  // The readable names that callers read, mapped to the resources aapt generates.
  public static int account_deactivated_message = R.string.account_deactivated_message;

  /**
   * Copied from R.string at class initialization, after the literal block. The field is not final,
   * so a later reassignment by any code changes what every subsequent reader sees.
   */
  public static int accountEmailFound = R.string.accountEmailFound;

  /**
   * The five activity strings are separate R entries. A new kind of activity text needs a new
   * string resource and, if callers should reach it through this class, a matching field here.
   */
  public static int activityComment = R.string.activityComment;

  public static int activityFollow = R.string.activityFollow;

  public static int activityLike = R.string.activityLike;

  public static int activityMention = R.string.activityMention;

  public static int activityMessenger = R.string.activityMessenger;

  /**
   * The banner unit id strings (ad_banner_unit_id, banner_ad_unit, banner_ad_unit_id and
   * bannerAdUnitId) each copy a different R entry. A value changed in one resource entry is not
   * seen through the others.
   */
  public static int ad_banner_position = R.string.ad_banner_position;

  public static int ad_banner_unit_id = R.string.ad_banner_unit_id;

  public static int agreementMessage = R.string.agreementMessage;

  public static int alertMessage = R.string.alertMessage;

  public static int alertTitle = R.string.alertTitle;

  public static int all_fields_required_message = R.string.all_fields_required_message;

  /**
   * cancel, app_cancel and optionCancel are three separate resources. Editing the text of one
   * leaves the other two as they were.
   */
  public static int app_cancel = R.string.app_cancel;

  public static int app_name = R.string.app_name;

  public static int apply = R.string.apply;

  /**
   * The four backfaces strings (description, hide, show and title) are not linked here, so keeping
   * their wording consistent is left to whoever edits the string resources.
   */
  public static int backfaces_description = R.string.backfaces_description;

  public static int backfaces_hide = R.string.backfaces_hide;

  public static int backfaces_show = R.string.backfaces_show;

  public static int backfaces_title = R.string.backfaces_title;

  public static int banner_ad_network = R.string.banner_ad_network;

  public static int banner_ad_placement = R.string.banner_ad_placement;

  public static int banner_ad_unit = R.string.banner_ad_unit;

  public static int banner_ad_unit_id = R.string.banner_ad_unit_id;

  public static int banner_placement = R.string.banner_placement;

  public static int bannerAdTag = R.string.bannerAdTag;

  public static int bannerAdUnitId = R.string.bannerAdUnitId;

  public static int bannerSubtitle = R.string.bannerSubtitle;

  public static int bannerTitle = R.string.bannerTitle;

  public static int block = R.string.block;

  public static int block_user = R.string.block_user;

  public static int blocked_notice = R.string.blocked_notice;

  /**
   * red, green and blue are string ids from R.string, not colors. They are a different resource
   * type from the ids in ColorResources, even where the names look alike.
   */
  public static int blue = R.string.blue;

  /**
   * brightness, hue and saturation each come with Message and Title companions, and all nine are
   * distinct R entries.
   */
  public static int brightness = R.string.brightness;

  public static int brightnessMessage = R.string.brightnessMessage;

  public static int brightnessTitle = R.string.brightnessTitle;

  /**
   * Holds only the id. If the text contains format placeholders, the arguments are supplied where
   * the string is fetched, for example through Context.getString(int, Object...). The same applies
   * to comment_format, copy_result_format, selection_count_format and percentFormat.
   */
  public static int brush_size_format = R.string.brush_size_format;

  /**
   * The seven brushStyle strings are declared in alphabetical order. Field order in a Java class
   * is not an index, so any list of these must be built explicitly.
   */
  public static int brushStyleBlend = R.string.brushStyleBlend;

  public static int brushStyleDarken = R.string.brushStyleDarken;

  public static int brushStyleFallback = R.string.brushStyleFallback;

  public static int brushStyleGradient = R.string.brushStyleGradient;

  public static int brushStyleLighten = R.string.brushStyleLighten;

  public static int brushStyleNoise = R.string.brushStyleNoise;

  public static int brushStyleNormal = R.string.brushStyleNormal;

  public static int cancel = R.string.cancel;

  public static int changing_password_progress = R.string.changing_password_progress;

  public static int clear_cache_confirm_message = R.string.clear_cache_confirm_message;

  public static int clipboard_load_failed = R.string.clipboard_load_failed;

  public static int close = R.string.close;

  public static int colorAdded = R.string.colorAdded;

  public static int comment_format = R.string.comment_format;

  public static int commentsTitle = R.string.commentsTitle;

  /**
   * Uppercase field names copy uppercase resource names exactly. Renaming a string resource means
   * updating this line, or the class no longer compiles.
   */
  public static int COMMUNITY = R.string.COMMUNITY;

  /**
   * Seven COMMUNITY_REPORT strings follow, each its own R entry. Adding another needs a new string
   * resource and, to reach it from here, a new field.
   */
  public static int COMMUNITY_REPORT_CONTENT = R.string.COMMUNITY_REPORT_CONTENT;

  public static int COMMUNITY_REPORT_COPYRIGHT_INFRINGEMENT = R.string.COMMUNITY_REPORT_COPYRIGHT_INFRINGEMENT;

  public static int COMMUNITY_REPORT_HARASSMENT = R.string.COMMUNITY_REPORT_HARASSMENT;

  public static int COMMUNITY_REPORT_OTHER = R.string.COMMUNITY_REPORT_OTHER;

  public static int COMMUNITY_REPORT_PORNOGRAPY = R.string.COMMUNITY_REPORT_PORNOGRAPY;

  public static int COMMUNITY_REPORT_SPAM = R.string.COMMUNITY_REPORT_SPAM;

  public static int COMMUNITY_REPORT_USER = R.string.COMMUNITY_REPORT_USER;

  /**
   * confirm, confirmExitMessage, confirmExitTitle, confirmNo and confirmYes are five separate
   * resources, so each can be reworded on its own.
   */
  public static int confirm = R.string.confirm;

  public static int confirmExitMessage = R.string.confirmExitMessage;

  public static int confirmExitTitle = R.string.confirmExitTitle;

  public static int confirmNo = R.string.confirmNo;

  public static int confirmYes = R.string.confirmYes;

  public static int convert_128_title = R.string.convert_128_title;

  public static int copy_done_message = R.string.copy_done_message;

  public static int copy_result_format = R.string.copy_result_format;

  public static int copy_suffix = R.string.copy_suffix;

  public static int copying_progress = R.string.copying_progress;

  public static int creditProgress = R.string.creditProgress;

  public static int CURRENT_SKIN = R.string.CURRENT_SKIN;

  public static int default_user_name = R.string.default_user_name;

  /**
   * defaultSetAlex and defaultSetSteve have counterparts below in model_alex, modelAlex and
   * template_set_alex and their Steve versions. Each of these eight fields holds a distinct
   * resource id.
   */
  public static int defaultSetAlex = R.string.defaultSetAlex;

  public static int defaultSetSteve = R.string.defaultSetSteve;

  public static int defaultSkinTitle = R.string.defaultSkinTitle;

  /**
   * Nine delete-related strings sit in this area. delete_done and deleteDone are separate entries,
   * so the text shown after a deletion depends on which one a caller reads.
   */
  public static int delete = R.string.delete;

  public static int delete_done = R.string.delete_done;

  public static int delete_message = R.string.delete_message;

  public static int delete_success = R.string.delete_success;

  public static int delete_title = R.string.delete_title;

  public static int deleteConfirmMessage = R.string.deleteConfirmMessage;

  public static int deleteConfirmTitle = R.string.deleteConfirmTitle;

  public static int deleteDone = R.string.deleteDone;

  public static int deleting_progress = R.string.deleting_progress;

  public static int discard = R.string.discard;

  public static int discardLabel = R.string.discardLabel;

  public static int done_message = R.string.done_message;

  public static int download_failed = R.string.download_failed;

  public static int downloadFailed = R.string.downloadFailed;

  public static int downloading_skin = R.string.downloading_skin;

  public static int dropperHint = R.string.dropperHint;

  public static int dropperSelected = R.string.dropperSelected;

  public static int edit_wardrobe = R.string.edit_wardrobe;

  public static int editor3d_cursor_mirror_toggle = R.string.editor3d_cursor_mirror_toggle;

  public static int editor3d_mirror_title = R.string.editor3d_mirror_title;

  /**
   * The five editor_mode strings are unrelated ids as far as this class goes. Nothing pairs the 3d
   * confirm and warning texts with the mode labels.
   */
  public static int editor_mode_2d = R.string.editor_mode_2d;

  public static int editor_mode_3d = R.string.editor_mode_3d;

  public static int editor_mode_3d_confirm = R.string.editor_mode_3d_confirm;

  public static int editor_mode_3d_warning = R.string.editor_mode_3d_warning;

  public static int editor_mode_title = R.string.editor_mode_title;

  public static int editTitle = R.string.editTitle;

  /**
   * The empty_ and empty-prefixed strings are many separate entries. empty_list,
   * empty_result_message and the rest each need their own translation and update.
   */
  public static int empty_list = R.string.empty_list;

  public static int empty_result_message = R.string.empty_result_message;

  public static int empty_result_title = R.string.empty_result_title;

  public static int empty_skins = R.string.empty_skins;

  public static int empty_users = R.string.empty_users;

  public static int emptyCode = R.string.emptyCode;

  public static int emptyEmail = R.string.emptyEmail;

  public static int emptyFeedbackMessage = R.string.emptyFeedbackMessage;

  public static int emptyFeedbackTitle = R.string.emptyFeedbackTitle;

  public static int emptyFollowers = R.string.emptyFollowers;

  public static int emptyFollowing = R.string.emptyFollowing;

  public static int emptyLikes = R.string.emptyLikes;

  public static int emptyUrlAndTitle = R.string.emptyUrlAndTitle;

  public static int emptyUsername = R.string.emptyUsername;

  public static int enjoyingNegative = R.string.enjoyingNegative;

  public static int enjoyingPositive = R.string.enjoyingPositive;

  public static int enjoyingTitle = R.string.enjoyingTitle;

  public static int enlargeAction = R.string.enlargeAction;

  public static int enlargedNotice = R.string.enlargedNotice;

  public static int enlargeMessage = R.string.enlargeMessage;

  public static int enter_password_message = R.string.enter_password_message;

  /**
   * ERROR, error_title and errorTitle are three different resources despite the overlapping names.
   */
  public static int ERROR = R.string.ERROR;

  public static int error_import_failed = R.string.error_import_failed;

  public static int error_invalid_skin_size = R.string.error_invalid_skin_size;

  public static int error_load_failed = R.string.error_load_failed;

  public static int error_restore_failed = R.string.error_restore_failed;

  public static int ERROR_SHARE_NO_CONTENT = R.string.ERROR_SHARE_NO_CONTENT;

  public static int error_title = R.string.error_title;

  public static int errorTitle = R.string.errorTitle;

  public static int exit_message = R.string.exit_message;

  public static int exit_title = R.string.exit_title;

  public static int exit_without_saving = R.string.exit_without_saving;

  /**
   * export_done, exportDone and exportSuccess each copy a separate R entry. Changing one message
   * does not alter the others.
   */
  public static int export_done = R.string.export_done;

  public static int export_failed = R.string.export_failed;

  public static int export_no_image = R.string.export_no_image;

  public static int export_title = R.string.export_title;

  public static int exportDone = R.string.exportDone;

  public static int exportError = R.string.exportError;

  public static int exportErrorMessage = R.string.exportErrorMessage;

  public static int exportErrorTitle = R.string.exportErrorTitle;

  public static int exportSuccess = R.string.exportSuccess;

  public static int EXTERNAL_SKIN_PAGE = R.string.EXTERNAL_SKIN_PAGE;

  public static int failed_message = R.string.failed_message;

  public static int featured = R.string.featured;

  public static int featured_tab = R.string.featured_tab;

  public static int feedbackHint = R.string.feedbackHint;

  public static int feedbackMessage = R.string.feedbackMessage;

  public static int feedbackSend = R.string.feedbackSend;

  public static int feedbackSkip = R.string.feedbackSkip;

  public static int feedbackTitle = R.string.feedbackTitle;

  public static int flip_horizontal = R.string.flip_horizontal;

  public static int flip_vertical = R.string.flip_vertical;

  /**
   * follow, following, following_tab, followingLabel, followLabel and followProgressText are six
   * separate string resources.
   */
  public static int follow = R.string.follow;

  public static int following = R.string.following;

  public static int following_tab = R.string.following_tab;

  public static int followingLabel = R.string.followingLabel;

  public static int followLabel = R.string.followLabel;

  public static int followProgressText = R.string.followProgressText;

  /**
   * Only the resource id is held here. The text itself stays in the string resources and is read
   * through normal resource lookup.
   */
  public static int googleClientId = R.string.googleClientId;

  public static int green = R.string.green;

  public static int help = R.string.help;

  public static int hint_select_face = R.string.hint_select_face;

  public static int hint_select_part = R.string.hint_select_part;

  public static int hue = R.string.hue;

  public static int hueMessage = R.string.hueMessage;

  public static int hueTitle = R.string.hueTitle;

  public static int image_load_failed = R.string.image_load_failed;

  public static int image_save_failed = R.string.image_save_failed;

  public static int image_saved = R.string.image_saved;

  public static int integrityDialogConfirm = R.string.integrityDialogConfirm;

  public static int integrityDialogMessage = R.string.integrityDialogMessage;

  public static int integrityDialogTitle = R.string.integrityDialogTitle;

  public static int invalidDataMessage = R.string.invalidDataMessage;

  public static int invalidEmail = R.string.invalidEmail;

  public static int invalidUsername = R.string.invalidUsername;

  /**
   * item_plural and item_singular come from R.string, not R.plurals. The choice between them by
   * count is not made by the resource system; nothing here makes it.
   */
  public static int item_plural = R.string.item_plural;

  public static int item_singular = R.string.item_singular;

  /**
   * Copies R.string.K4 under the same name. Renaming that resource means updating this line.
   */
  public static int K4 = R.string.K4;

  public static int keepSize = R.string.keepSize;

  public static int keywords_too_long = R.string.keywords_too_long;

  /**
   * label_first, label_second and label_third, like scope_first and my_skins_tab_second, are
   * ordinary string ids. Their words name a position, but no numeric index exists in this class.
   */
  public static int label_first = R.string.label_first;

  public static int label_second = R.string.label_second;

  public static int label_third = R.string.label_third;

  public static int link_copied = R.string.link_copied;

  public static int loadFailed = R.string.loadFailed;

  public static int loadFailedMessage = R.string.loadFailedMessage;

  public static int loadFailedTitle = R.string.loadFailedTitle;

  /**
   * The loading family (loading, LOADING_CONTENT, loading_profile, loadingMessage,
   * loadingPrevious, loadingWebsites and loadPrevious) has seven distinct entries.
   */
  public static int loading = R.string.loading;

  public static int LOADING_CONTENT = R.string.LOADING_CONTENT;

  public static int loading_profile = R.string.loading_profile;

  public static int loadingMessage = R.string.loadingMessage;

  public static int loadingPrevious = R.string.loadingPrevious;

  public static int loadingWebsites = R.string.loadingWebsites;

  public static int loadPrevious = R.string.loadPrevious;

  public static int login_options_message = R.string.login_options_message;

  public static int login_required = R.string.login_required;

  public static int loginRequired = R.string.loginRequired;

  public static int mention = R.string.mention;

  public static int menu_ads = R.string.menu_ads;

  public static int menu_change_password = R.string.menu_change_password;

  public static int menu_clear_cache = R.string.menu_clear_cache;

  public static int menu_consent = R.string.menu_consent;

  public static int menu_contact_us = R.string.menu_contact_us;

  /**
   * This comes from R.string, while ColorResources.menu_content_moderation comes from R.menu. The
   * two have the same simple name but are different resource types with different ids, and passing
   * one where the other is expected looks up the wrong kind of resource.
   */
  public static int menu_content_moderation = R.string.menu_content_moderation;

  public static int menu_deactivate_account = R.string.menu_deactivate_account;

  public static int menu_edit_profile = R.string.menu_edit_profile;

  public static int menu_editor_mode = R.string.menu_editor_mode;

  public static int menu_help = R.string.menu_help;

  public static int menu_hidden = R.string.menu_hidden;

  public static int menu_latest_news = R.string.menu_latest_news;

  public static int menu_login = R.string.menu_login;

  public static int menu_logout = R.string.menu_logout;

  public static int menu_my_profile = R.string.menu_my_profile;

  public static int menu_reset_tooltips = R.string.menu_reset_tooltips;

  public static int menu_restore_purchase = R.string.menu_restore_purchase;

  public static int menu_show_backfaces = R.string.menu_show_backfaces;

  public static int menu_special_offer = R.string.menu_special_offer;

  /**
   * The camel-case menu strings are separate from the plain action strings. menuDelete and delete,
   * for example, are different entries.
   */
  public static int menuDelete = R.string.menuDelete;

  public static int menuEditShared = R.string.menuEditShared;

  public static int menuExportPhoto = R.string.menuExportPhoto;

  public static int menuRename = R.string.menuRename;

  public static int menuReport = R.string.menuReport;

  public static int menuSaveImage = R.string.menuSaveImage;

  public static int menuSetDefault = R.string.menuSetDefault;

  public static int menuShareCommunity = R.string.menuShareCommunity;

  public static int menuShareImage = R.string.menuShareImage;

  public static int menuUnshare = R.string.menuUnshare;

  public static int message_search_failed = R.string.message_search_failed;

  public static int message_searching = R.string.message_searching;

  public static int messengerInstall = R.string.messengerInstall;

  public static int messengerInstallMessage = R.string.messengerInstallMessage;

  public static int migrating_progress = R.string.migrating_progress;

  public static int model_alex = R.string.model_alex;

  public static int model_steve = R.string.model_steve;

  public static int modelAlex = R.string.modelAlex;

  public static int modelSteve = R.string.modelSteve;

  public static int more_menu_help = R.string.more_menu_help;

  public static int more_menu_latest_news = R.string.more_menu_latest_news;

  public static int my_skins_tab_fourth = R.string.my_skins_tab_fourth;

  public static int my_skins_tab_second = R.string.my_skins_tab_second;

  public static int my_skins_tab_third = R.string.my_skins_tab_third;

  public static int my_skins_tab_wardrobe = R.string.my_skins_tab_wardrobe;

  public static int network_error = R.string.network_error;

  public static int new_skin_title = R.string.new_skin_title;

  public static int no_picker_app = R.string.no_picker_app;

  public static int noComments = R.string.noComments;

  public static int noPartsAvailable = R.string.noPartsAvailable;

  public static int noSkinImage = R.string.noSkinImage;

  public static int not_available = R.string.not_available;

  public static int ok = R.string.ok;

  public static int opacity = R.string.opacity;

  public static int opacityPercent = R.string.opacityPercent;

  public static int optionCancel = R.string.optionCancel;

  public static int optionReplace = R.string.optionReplace;

  public static int optionSaveAsNew = R.string.optionSaveAsNew;

  public static int outerHiddenTitle = R.string.outerHiddenTitle;

  public static int outerShownTitle = R.string.outerShownTitle;

  public static int overwrite = R.string.overwrite;

  public static int overwriteButton = R.string.overwriteButton;

  public static int overwriteMessage = R.string.overwriteMessage;

  public static int overwriteTitle = R.string.overwriteTitle;

  public static int palette_hint = R.string.palette_hint;

  /**
   * The six part strings are separate ids. Nothing here orders them or links them to any model
   * data.
   */
  public static int part_arm_left = R.string.part_arm_left;

  public static int part_arm_right = R.string.part_arm_right;

  public static int part_body = R.string.part_body;

  public static int part_head = R.string.part_head;

  public static int part_leg_left = R.string.part_leg_left;

  public static int part_leg_right = R.string.part_leg_right;

  public static int password_changed_message = R.string.password_changed_message;

  public static int passwordResetSent = R.string.passwordResetSent;

  public static int passwords_do_not_match_message = R.string.passwords_do_not_match_message;

  public static int paste_alpha_removed = R.string.paste_alpha_removed;

  public static int paste_hex = R.string.paste_hex;

  public static int pasted = R.string.pasted;

  /**
   * percentFormat and opacityPercent are separate entries. Each holds only an id, and any
   * formatting happens where the text is read.
   */
  public static int percentFormat = R.string.percentFormat;

  public static int permissionDenied = R.string.permissionDenied;

  public static int permissionGranted = R.string.permissionGranted;

  public static int permissionTitle = R.string.permissionTitle;

  public static int picker_unavailable = R.string.picker_unavailable;

  public static int please_wait = R.string.please_wait;

  public static int popular_tab = R.string.popular_tab;

  public static int pose_saved_message = R.string.pose_saved_message;

  public static int pose_saved_toast = R.string.pose_saved_toast;

  public static int profile_tab_primary = R.string.profile_tab_primary;

  public static int profile_tab_secondary = R.string.profile_tab_secondary;

  public static int profile_tab_skins = R.string.profile_tab_skins;

  public static int progress_message = R.string.progress_message;

  public static int progressMessage = R.string.progressMessage;

  public static int push_message_text = R.string.push_message_text;

  public static int recent_tab = R.string.recent_tab;

  public static int red = R.string.red;

  /**
   * The nine rename strings each copy their own R entry. rename_success and renameDone are
   * distinct, as are rename_title and rename_dialog_button.
   */
  public static int rename = R.string.rename;

  public static int rename_dialog_button = R.string.rename_dialog_button;

  public static int rename_empty = R.string.rename_empty;

  public static int rename_exists = R.string.rename_exists;

  public static int rename_failed = R.string.rename_failed;

  public static int rename_invalid_characters = R.string.rename_invalid_characters;

  public static int rename_success = R.string.rename_success;

  public static int rename_title = R.string.rename_title;

  public static int renameDone = R.string.renameDone;

  /**
   * REPORT, REPORT_LINK and REPORT_LINK_SELECTED keep the uppercase resource names, while
   * report_user is a separate lowercase entry.
   */
  public static int REPORT = R.string.REPORT;

  public static int REPORT_LINK = R.string.REPORT_LINK;

  public static int REPORT_LINK_SELECTED = R.string.REPORT_LINK_SELECTED;

  public static int report_user = R.string.report_user;

  public static int reset_tooltips_confirm_message = R.string.reset_tooltips_confirm_message;

  public static int resizeTitle = R.string.resizeTitle;

  public static int restore_dropper_add = R.string.restore_dropper_add;

  public static int restoredToast = R.string.restoredToast;

  public static int saturation = R.string.saturation;

  public static int saturationMessage = R.string.saturationMessage;

  public static int saturationTitle = R.string.saturationTitle;

  /**
   * The save family is large. save_failed, saveFailed and saveFailedMessage, like saved_label and
   * savedLabel, are separate resources.
   */
  public static int save = R.string.save;

  public static int save_and_exit = R.string.save_and_exit;

  public static int save_as_new = R.string.save_as_new;

  public static int save_as_title = R.string.save_as_title;

  public static int save_changes_message = R.string.save_changes_message;

  public static int save_changes_title = R.string.save_changes_title;

  public static int save_exists_message = R.string.save_exists_message;

  public static int save_failed = R.string.save_failed;

  /**
   * saved, saved_label, savedLabel and savedToast differ only in name style or suffix, but each
   * reads a different R entry.
   */
  public static int saved = R.string.saved;

  public static int saved_label = R.string.saved_label;

  public static int savedLabel = R.string.savedLabel;

  public static int savedToast = R.string.savedToast;

  public static int savedToWardrobe = R.string.savedToWardrobe;

  public static int saveErrorMessage = R.string.saveErrorMessage;

  public static int saveErrorTitle = R.string.saveErrorTitle;

  public static int saveFailed = R.string.saveFailed;

  public static int saveFailedMessage = R.string.saveFailedMessage;

  public static int saveLabel = R.string.saveLabel;

  public static int saving = R.string.saving;

  public static int savingMessage = R.string.savingMessage;

  /**
   * scope_default, scope_first and scope_second are three independent string ids.
   */
  public static int scope_default = R.string.scope_default;

  public static int scope_first = R.string.scope_first;

  public static int scope_second = R.string.scope_second;

  public static int search_tab_community = R.string.search_tab_community;

  public static int search_tab_skins = R.string.search_tab_skins;

  public static int search_tab_user_name = R.string.search_tab_user_name;

  public static int searchingSkin = R.string.searchingSkin;

  public static int second_layer_alpha_removed = R.string.second_layer_alpha_removed;

  public static int selectFaceGuide = R.string.selectFaceGuide;

  /**
   * The empty, single and multiple selection_action strings are three plain strings rather than a
   * plurals resource, so the case is picked outside this class.
   */
  public static int selection_action_empty = R.string.selection_action_empty;

  public static int selection_action_multiple = R.string.selection_action_multiple;

  public static int selection_action_single = R.string.selection_action_single;

  public static int selection_count_format = R.string.selection_count_format;

  public static int selectModeTitle = R.string.selectModeTitle;

  public static int selectPartGuide = R.string.selectPartGuide;

  public static int send_feedback_body_intro = R.string.send_feedback_body_intro;

  public static int sendFailedFallback = R.string.sendFailedFallback;

  public static int sendFailedTitle = R.string.sendFailedTitle;

  /**
   * The share strings (share_skin_pack, share_text_prefix, share_url_title, shareChooserTitle,
   * shareProgress and shareTitle) are six separate entries.
   */
  public static int share_skin_pack = R.string.share_skin_pack;

  public static int share_text_prefix = R.string.share_text_prefix;

  public static int share_url_title = R.string.share_url_title;

  public static int shareChooserTitle = R.string.shareChooserTitle;

  public static int shareProgress = R.string.shareProgress;

  public static int shareTitle = R.string.shareTitle;

  public static int shrinkAction = R.string.shrinkAction;

  public static int shrinkMessage = R.string.shrinkMessage;

  public static int shrunkNotice = R.string.shrunkNotice;

  public static int skin_not_found = R.string.skin_not_found;

  public static int skin_saved = R.string.skin_saved;

  public static int snap_help_message = R.string.snap_help_message;

  public static int snap_help_title = R.string.snap_help_title;

  public static int storagePermissionMessage = R.string.storagePermissionMessage;

  public static int storagePermissionTitle = R.string.storagePermissionTitle;

  public static int support_128_notice = R.string.support_128_notice;

  /**
   * symmetry_off and symmetry_on are two entries. Any toggle between them is decided where they
   * are read.
   */
  public static int symmetry_off = R.string.symmetry_off;

  public static int symmetry_on = R.string.symmetry_on;

  /**
   * tab_inner and tab_outer pair with outerHiddenTitle and outerShownTitle above only by name.
   * Each is its own R entry.
   */
  public static int tab_inner = R.string.tab_inner;

  public static int tab_outer = R.string.tab_outer;

  public static int tab_wardrobe = R.string.tab_wardrobe;

  public static int tab_wardrobe_edit = R.string.tab_wardrobe_edit;

  public static int template_set_alex = R.string.template_set_alex;

  public static int template_set_steve = R.string.template_set_steve;

  public static int templateTitle = R.string.templateTitle;

  public static int title_community_credit = R.string.title_community_credit;

  public static int title_exists = R.string.title_exists;

  public static int title_invalid = R.string.title_invalid;

  public static int title_select_part = R.string.title_select_part;

  /**
   * titleEmpty, titleExists, titleExistsMessage and titleInvalidComma sit beside the lowercase
   * title_exists and title_invalid, which are different resources.
   */
  public static int titleEmpty = R.string.titleEmpty;

  public static int titleExists = R.string.titleExists;

  public static int titleExistsMessage = R.string.titleExistsMessage;

  public static int titleFollowers = R.string.titleFollowers;

  public static int titleFollowing = R.string.titleFollowing;

  public static int titleInvalidComma = R.string.titleInvalidComma;

  public static int titleLikes = R.string.titleLikes;

  public static int tooltip_view_settings = R.string.tooltip_view_settings;

  /**
   * The unblock and unshare families each mix plain, snake-case and camel-case names. Every one
   * copies its own R entry.
   */
  public static int unblock = R.string.unblock;

  public static int unblock_user = R.string.unblock_user;

  public static int unblocked_notice = R.string.unblocked_notice;

  public static int unshare = R.string.unshare;

  public static int unshare_message = R.string.unshare_message;

  public static int unshare_title = R.string.unshare_title;

  public static int unshareConfirmMessage = R.string.unshareConfirmMessage;

  public static int unshareConfirmTitle = R.string.unshareConfirmTitle;

  /**
   * untitled and untitled_skin are separate strings.
   */
  public static int untitled = R.string.untitled;

  public static int untitled_skin = R.string.untitled_skin;

  public static int update_check_btn = R.string.update_check_btn;

  public static int updating_block = R.string.updating_block;

  public static int upload_error = R.string.upload_error;

  public static int upload_skin_title = R.string.upload_skin_title;

  public static int uploadFailed = R.string.uploadFailed;

  public static int uploading_image = R.string.uploading_image;

  public static int url_copied = R.string.url_copied;

  public static int user_blocked = R.string.user_blocked;

  public static int USER_FAVORITE_LIST = R.string.USER_FAVORITE_LIST;

  public static int user_unblocked = R.string.user_unblocked;

  public static int verify_account_message = R.string.verify_account_message;

  public static int view_followers = R.string.view_followers;

  public static int view_following = R.string.view_following;

  public static int viewer_detail_title = R.string.viewer_detail_title;

  public static int viewerTitle = R.string.viewerTitle;

  public static int viewProfile = R.string.viewProfile;

  public static int wardrobe_default_title = R.string.wardrobe_default_title;

  public static int wardrobe_empty = R.string.wardrobe_empty;

  public static int warningTitle = R.string.warningTitle;

  /**
   * This is the last field set during class initialization. Once it holds its value, every field
   * in the class has been assigned.
   */
  public static int youtube_playlist = R.string.youtube_playlist;
}
