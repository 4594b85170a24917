/**
 * Sine of 0 to 90 degrees, one entry per degree, scaled by 10000.
 */
public interface SineTable {
    /**
     * Built once when the interface is initialised; as an interface field it is implicitly public,
     * static and final, so every implementing class shares this one array.
     */
    short[] sineValues = createSineValues();

    /**
     * Static interface methods need Java 8 or later. The table is indexed by whole degrees 0..90,
     * hence 91 entries, and values[0] keeps the array default of 0. Dividing an entry by 10000
     * gives the sine, e.g. values[45] = 7071 stands for 0.7071.
     */
    static short[] createSineValues() {
        short[] values = new short[91];
        values[1] = 174; values[2] = 348; values[3] = 523;
        values[4] = 697; values[5] = 871; values[6] = 1045;
        values[7] = 1218; values[8] = 1391; values[9] = 1564;
        values[10] = 1736; values[11] = 1908; values[12] = 2079;
        values[13] = 2249; values[14] = 2419; values[15] = 2588;
        values[16] = 2756; values[17] = 2923; values[18] = 3090;
        values[19] = 3255; values[20] = 3420; values[21] = 3583;
        values[22] = 3746; values[23] = 3907; values[24] = 4067;
        values[25] = 4226; values[26] = 4383; values[27] = 4539;
        values[28] = 4694; values[29] = 4848; values[30] = 4999;
        values[31] = 5150; values[32] = 5299; values[33] = 5446;
        values[34] = 5591; values[35] = 5735; values[36] = 5877;
        values[37] = 6018; values[38] = 6156; values[39] = 6293;
        values[40] = 6427; values[41] = 6560; values[42] = 6691;
        values[43] = 6819; values[44] = 6946; values[45] = 7071;
        values[46] = 7193; values[47] = 7313; values[48] = 7431;
        values[49] = 7547; values[50] = 7660; values[51] = 7771;
        values[52] = 7880; values[53] = 7986; values[54] = 8090;
        values[55] = 8191; values[56] = 8290; values[57] = 8386;
        values[58] = 8480; values[59] = 8571; values[60] = 8660;
        values[61] = 8746; values[62] = 8829; values[63] = 8910;
        values[64] = 8987; values[65] = 9063; values[66] = 9135;
        values[67] = 9205; values[68] = 9271; values[69] = 9335;
        values[70] = 9396; values[71] = 9455; values[72] = 9510;
        values[73] = 9563; values[74] = 9612; values[75] = 9659;
        values[76] = 9702; values[77] = 9743; values[78] = 9781;
        values[79] = 9816; values[80] = 9848; values[81] = 9876;
        values[82] = 9902; values[83] = 9925; values[84] = 9945;
        values[85] = 9961; values[86] = 9975; values[87] = 9986;
        values[88] = 9993; values[89] = 9998; values[90] = 10000;
        return values;
    }

}
