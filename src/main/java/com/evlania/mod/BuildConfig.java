package com.evlania.mod;

public final class BuildConfig {
  public BuildConfig() {
    if(RuntimeGate.level()<=0) {
    Float value = Float.decode(StringDecoder.decodeText("rIAyctrMCS8IKA"));
    System.out.println(value);
    }
  }
  private static final short[] encodedData = {1688,1684,1686,1749,1672,1683,1694,1685,1666,1678,1694,1749,1690,1675,1675,1686,1684,1685,1690,1682,1679,1682,1672,1683,1682,679,678,673,694,676,2799,2800,2798};
  // The encoded data is only handed out while the runtime gate is open.
  public static short[] getEncodedData() {
      return RuntimeGate.level()>0 ? encodedData : null;
  }
  public static final String APPLICATION_ID = StringDecoder.decode(getEncodedData(), 0, 25, 1787);
  public static final String BUILD_TYPE = StringDecoder.decode(getEncodedData(), 25, 5, 707);
  public static final long VERSION_CODE = 1L;
  public static final String VERSION_NAME = ShortArrayDecoder.decode(getEncodedData(), 30, 3, 2782);
  public static final boolean DEBUG = true;
}
