/*
 * Converts a sensor text export into WellalinPRNData hourly tallies. readHeader reads header lines
 * up to the "Data" line. doConvert then parses each comma-separated row by matching each column to
 * a field name from the "Data Format" header, and stores the results as records in a
 * WavetronixOtherData. write fills the PRN header (interval, fields, classes, lanes as channels,
 * time span) and adds the tallies that toHTR builds by grouping records by hour and lane. The
 * result is written under a station id taken from the file name.
 */
package com.wellalin.geocounts.fileconverters;

import com.deus.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.TallyDurationEnum;
import geocounts.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class WavetronixMnDOTTextConverter extends AbstractTrafficFileConverter {
    /**
     * Intervals shorter than this many seconds (five minutes) are reported as five-minute
     * subperiods, as getGCFIntervalMinute and toHTR do.
     */
    private static final int MIN_INTERVAL_SECONDS = 300;
    /**
     * Maps the numeric bin type ids in a binTypeCount segment to the kind of bins that follow;
     * fromID returns null for any id not listed.
     */
    private static enum EnumRecordType{
        speed(2),vclass(1),vol(3);
        private int id;
        private EnumRecordType(int id){
            this.id=id;
        }
        public static EnumRecordType fromID(int id){
            for (EnumRecordType v : values()) {
                if(v.id==id){
                    return v;
                }
            }
            return null;
        }
    }

    public WavetronixMnDOTTextConverter() {

    }

    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile) {
        return GenericCountFileFormat.text;
    }

    @Override
    public GeoCountsRawFileConverterOptions createOptions() {
        return new GeoCountsRawFileConverterOptions();
    }

    @Override
    public boolean canConvert(String fileName, List<String> lines) {
        // Only the first line is checked, for LaneCount in any letter case; the file name is
        // ignored, and lines must hold at least one element.
        String line1 = lines.get(0);
        if(line1.toLowerCase().contains("LaneCount".toLowerCase())){
            return true;
        }
        return false;
    }

    @Override
    protected String doConvert(File input,File dirToWriteData,GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception {
        WavetronixOtherData data = null;

        BufferedReader br=null;
        try {
            br = new BufferedReader(new FileReader(input));
            // readHeader leaves the reader just after the "Data" line, so every remaining line is
            // treated as a data row.
            data = readHeader(br);
            String line;
            while ((line=br.readLine())!=null) {
                WavetronixOtherDataRecord rec = data.create();
                // Columns are matched by position with data.DataFormat, the header's field names,
                // so a row must not have more columns than there are names.
                String[] arrLine = line.split(",");
                int idx=0;
                for(idx=0;idx<arrLine.length;idx++){
                    // This check does not trim the field name, unlike the others; timestamps are
                    // parsed with the pattern yyyy/MM/dd HH:mm:ss.SSS.
                    if(data.DataFormat[idx].startsWith("dtTimeStamp")){
                        rec.time = data.sdf.parse(arrLine[idx]).getTime();
                    }
                    else if(data.DataFormat[idx].trim().equals("byteLaneNum")){
                        rec.lane = Integer.parseInt(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().equals("u16IntervalDuration")){
                        rec.intervalDurationSecond = Integer.parseInt(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().equals("dblAvgSpeed")){
                        // Speeds arrive in mph and are stored in km/h; for example 50 mph becomes
                        // 80.467.
                        rec.dblAvgSpeedkph = Double.parseDouble(arrLine[idx].trim())*1.60934; //convert mph to kph
                    }
                    else if(data.DataFormat[idx].trim().equals("u32Volume")){
                        rec.totalVolume = Integer.parseInt(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().equals("dblAvgOccupancy")){
                        rec.avgOccupancy = Double.parseDouble(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().equals("dbl85pctSpeed")){
                        rec.pct85Speedkph = Double.parseDouble(arrLine[idx].trim())*1.60934;
                    }
                    else if(data.DataFormat[idx].trim().equals("u32Headway")){
                        rec.headway = Integer.parseInt(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().equals("u32Gap")){
                        rec.gap = Integer.parseInt(arrLine[idx].trim());
                    }
                    else if(data.DataFormat[idx].trim().startsWith("binTypeCount")){
                        //read numbins
                        //todo: what if we have lines with different data features configured
                        int numBinTypes = Integer.parseInt(arrLine[idx++].trim());
                        // After the type count, each bin type gives its id, its bin count and then
                        // that many values, and idx is moved past each one; for example
                        // "2,3,10,20,30" is speed type 2 with three bins 10, 20 and 30.
                        for(int binType=0;binType<numBinTypes;binType++){
                            EnumRecordType type = EnumRecordType.fromID(Integer.parseInt(arrLine[idx++].trim()));
                            int numBins = Integer.parseInt(arrLine[idx++].trim());
                            // Speed (id 2) and class (id 1) values fill the record arrays, which
                            // are sized from the header's SpeedBinCount and ClassBinCount; volume
                            // (id 3) values are stepped over and not kept.
                            switch(type){
                                case speed:
                                    for(int speedBin=0;speedBin<numBins;speedBin++){
                                        rec.speedBinskph[speedBin] = Integer.parseInt(arrLine[idx++].trim())*1.60934;// convert to km/hr
                                    }
                                    break;
                                case vclass:
                                    for(int classBin=0;classBin<numBins;classBin++){
                                        rec.classBins[classBin] = Integer.parseInt(arrLine[idx++].trim());
                                    }
                                    break;
                                default:
                                    for(int otherBin=0;otherBin<numBins;otherBin++){
                                        idx++;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        } finally {
            // Closing in finally releases the file even when a parse throws.
            if(br!=null){br.close();}
        }
        WellalinPRNData gcData = write(data, input);
        // The station id is the first four characters of the file name, so shorter names make
        // substring throw. When those characters parse as an integer, leading zeros are dropped
        // ("0042" gives "42"); otherwise the raw four characters are kept.
        String stationid = input.getName().substring(0, 4);
        try {
            stationid = Integer.toString(Integer.parseInt(input.getName().substring(0, 4)));
        } catch (Exception e) {

        }
        return super.writeGCData(gcData, stationid, dirToWriteData);
    }

    private WellalinPRNData write(WavetronixOtherData data,File input) throws Exception {
        long[]startEnd = data.getStartEndTime();
        WellalinPRNData gcData = super.createWellalinPRNData(input.getName(),startEnd[0], null, null);
        // The tally duration comes from the first record's interval, raised to 5 minutes when
        // shorter.
        gcData.header.T.TD = TallyDurationEnum.fromMinutes(data.getGCFIntervalMinute());
        gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
        gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
        gcData.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
        // One vehicle class is declared per header ClassBinCount, matching the classBins arrays
        // added in toHTR.
        gcData.header.T.TC.setAll("Wavetronix Classes",data.ClassBinCount,0);
        gcData.header.T.TS.setFrom("TMG Speed",15,8.0467,32.1868);
        gcData.header.S.SR.setStartTime(startEnd[0]);
        // The end is the latest record's timestamp plus one hour, so the hour that holds the last
        // record lies inside the span.
        gcData.header.S.SR.setEndTime(startEnd[1]+RawFmtUtils.MSEC_IN_HOUR);
        // Channels run from 1 to LaneCount because toHTR puts lane n on channel n+1, so lanes in
        // the file count from 0.
        for(int channelID=1;channelID<data.LaneCount+1;channelID++){
            gcData.header.S.addChannel(channelID);
        }
        gcData.addHTR(data.toHTR());
        // toHTR returns HashMap values, which have no defined order; sorting puts the hourly
        // tallies in order.
        gcData.sortTallies();
        return gcData;
    }
    /**
     * Reads "Key value" lines split on single spaces until a line equal to "Data" or the end of
     * the file, and ignores unmatched lines; any missing key leaves its count 0, and a missing
     * Data Format leaves one empty field name.
     */
    private WavetronixOtherData readHeader(BufferedReader br) throws NumberFormatException, IOException {
        String line;
        int numLanes = 0,numSpeedBins = 0;
        String speedBinsStr="";
        int numClassBins=0;String classBinsStr="";
        String DataFormatStr = "";
        while ((line=br.readLine())!=null&&!line.equals("Data")) {
            if(line.toLowerCase().contains("LaneCount".toLowerCase())){
                numLanes = Integer.parseInt(line.split(" ")[1].trim());
            }
            else if(line.startsWith("SpeedBinCount")){
                numSpeedBins = Integer.parseInt(line.split(" ")[1].trim());
            }
            else if(line.startsWith("SpeedBoundaries")&&numSpeedBins>0){
                speedBinsStr = line.substring(line.indexOf(" "));
            }
            else if(line.startsWith("ClassBinCount")){
                numClassBins = Integer.parseInt(line.split(" ")[1].trim());
            }
            else if(line.startsWith("ClassBoundaries")){
                classBinsStr = line.substring(line.indexOf(" "));
            }
            else if(line.startsWith("Data Format")){
                // The field names are on the line after "Data Format", which is consumed here so
                // the loop never tests it as a key.
                DataFormatStr = br.readLine();
            }
        }
        //from here on we are at data
        WavetronixOtherData result = new WavetronixOtherData(numLanes, numSpeedBins, numClassBins,
            DataFormatStr.split(","));
        // The saved text begins with the space before the first value, so split yields an empty
        // first element and values are read from idx+1; " 10 20 30" gives ["", "10", "20", "30"]
        // and SpeedBoundaries {10, 20, 30}.
        for(int idx=0;idx<numSpeedBins;idx++){
            String[] arr = speedBinsStr.split(" ");
            result.SpeedBoundaries[idx]= Integer.parseInt(arr[idx+1].trim());
        }
        for(int idx=0;idx<numClassBins;idx++){
            String[] arr = classBinsStr.split(" ");
            result.ClassBoundaries[idx]= Integer.parseInt(arr[idx+1].trim());
        }

        return result;
    }

    /**
     * Holds the header settings and every parsed record; create() is where records are added, and
     * it sizes each one from the header bin counts.
     */
    private static class WavetronixOtherData implements Iterable<WavetronixOtherDataRecord>{
        private final SimpleDateFormat sdf = RawFmtUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
        private final ArrayList<WavetronixOtherDataRecord> records = new ArrayList<WavetronixOtherDataRecord>();
        public final int LaneCount;
        public final int SpeedBinCount;
        public final int[]SpeedBoundaries;
        public final int ClassBinCount;
        public final int[]ClassBoundaries;
        public final String[]DataFormat;
        public WavetronixOtherData(int numLanes, int numSpeedBins,int numClassBins,String[] DataFormat) {
            this.LaneCount = numLanes;
            this.SpeedBinCount = numSpeedBins;
            SpeedBoundaries = new int[numSpeedBins];
            this.ClassBinCount=numClassBins;
            ClassBoundaries = new int[numClassBins];
            this.DataFormat = DataFormat;
        }
        public Iterator<WavetronixOtherDataRecord> iterator() {
            return records.iterator();
        }

        public WavetronixOtherDataRecord create() {
            WavetronixOtherDataRecord record = new WavetronixOtherDataRecord(SpeedBinCount,ClassBinCount);
            records.add(record);
            return record;
        }


        public long[] getStartEndTime() {
            // Holds {earliest, latest} record time; with no records it stays {Long.MAX_VALUE,
            // Long.MIN_VALUE}.
            long []result = {Long.MAX_VALUE, Long.MIN_VALUE};
            for(WavetronixOtherDataRecord rec:records){
                if(rec.time<result[0]){
                    result[0]=rec.time;
                }
                if(rec.time>result[1]){
                    result[1]=rec.time;
                }
            }
            return result;
        }

        public int getIntervalMin() {
            // Uses the first record only, so at least one row must exist; whole minutes are kept,
            // so 90 s gives 1.
            return records.get(0).intervalDurationSecond/60;
        }

        public boolean intervalLesstThanMinInterval() {
            return records.get(0).intervalDurationSecond<MIN_INTERVAL_SECONDS;
        }
        public int getGCFIntervalMinute() {
            // For example, 60 s gives 5 and 900 s gives 15.
            return intervalLesstThanMinInterval()?MIN_INTERVAL_SECONDS/60:getIntervalMin();
        }
        /**
         * Builds one HourlyTallyRecord per hour start. Each record's volume and class counts are
         * added to its lane's hourly summary and, unless the interval is 60 minutes, also to a
         * subperiod within that hour.
         */
        public Collection<HourlyTallyRecord> toHTR() {
            HashMap<Long,HourlyTallyRecord> tallyRecords = new HashMap<Long, HourlyTallyRecord>();
            for(WavetronixOtherDataRecord rec:records){
                long hourStart = TimeUtils.resetHour(TimeUtils.newCalendar(rec.time));
                if(!tallyRecords.containsKey(hourStart)){
                    tallyRecords.put(hourStart, new HourlyTallyRecord(hourStart,1,LaneCount,getGCFIntervalMinute()));
                }
                HourlyTallyRecord tallyRecord = tallyRecords.get(hourStart);
                HourlyTallyRecord.HourlyChannelTally hct = tallyRecord.getHourlyChannelTally(rec.lane+1);
                WimnetTally tally = hct.getHourlySummary();
                tally.addVehCount(rec.totalVolume);
                tally.addVehClassCounts(rec.classBins,0);
                if(getIntervalMin()!=60){
                    int period = 0;
                    // With a 15-minute interval, a record at minute 45 goes to period 45/15 = 3;
                    // for short intervals the seconds into the hour are divided by 300, so
                    // 10:07:30 gives 450/300 = period 1.
                    if(!intervalLesstThanMinInterval()){
                        period = TimeUtils.getMinute(rec.time)/getIntervalMin();
                    }
                    else{
                        int minute = TimeUtils.getMinute(rec.time);
                        int seconds = TimeUtils.getSecond(rec.time);
                        int offsetSeconds = seconds+minute*60;
                        period = offsetSeconds/MIN_INTERVAL_SECONDS;
                    }
                    WimnetTally subPeriod = hct.getSubperiod(period);
                    // Occupancy and speed are set, not added, so the last record in a shared
                    // subperiod decides them.
                    subPeriod.setAvgOccupancyPct(rec.avgOccupancy);
                    subPeriod.setAvgSpeed(rec.dblAvgSpeedkph);
                    // Short intervals share a subperiod, so their counts add up.
                    subPeriod.addVehCount(rec.totalVolume);
                    subPeriod.addVehClassCounts(rec.classBins,0);
                }
            }
            return tallyRecords.values();
        }
    }
    /**
     * One data row; the array lengths come from the header bin counts, so a row must not list more
     * bins than the header declares.
     */
    private static class WavetronixOtherDataRecord{
        public long time;
        public int lane;
        public int intervalDurationSecond;
        public int byteNumLanesConfigured;
        public int byteNumApproachesConfigured;
        public double dblAvgSpeedkph;
        public int totalVolume;
        public double avgOccupancy;
        public double pct85Speedkph;
        public int headway;
        public int gap;
        private final double[]speedBinskph;
        private final int[]classBins;
        public WavetronixOtherDataRecord(int SpeedBinCount,int ClassBinCount) {
            this.speedBinskph = new double[SpeedBinCount];
            this.classBins = new int[ClassBinCount];
        }
    }
}
