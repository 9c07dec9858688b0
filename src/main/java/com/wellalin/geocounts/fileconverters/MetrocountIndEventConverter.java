/*
 * Reads a text listing of individual sensor triggers and writes each trigger as a vehicle
 * observation in the shared text format. canConvert looks for the exact column header line.
 * loadTriggers takes the station ID from a Site line and parses each line after the header into a
 * fixed-column record. doConvert fills the header from the loaded triggers and rebuilds each
 * observation's time per lane from that lane's first timestamp plus the running gaps; the output
 * name comes from the station ID and first trigger time.
 */
package com.wellalin.geocounts.fileconverters;

import geocounts.GenericCountFileFormat;
import geocounts.GeoCountsRawFileConverterOptions;
import geocounts.formats.io.RawTrafficDataFileTXTEncoder;
import geocounts.traffic.formats.RawFmtUtils;
import geocounts.traffic.formats.RawTrafficData;
import geocounts.traffic.formats.RawTrafficDataFilename;
import geocounts.traffic.formats.RawTrafficDataHeader;
import geocounts.traffic.formats.TimedObject;
import geocounts.traffic.formats.VehicleRec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * Converts Metrocount individual event (trigger) text listings.
 */
public class MetrocountIndEventConverter extends AbstractTrafficFileConverter
{
    public MetrocountIndEventConverter()
    {
    }


    @Override
    public GenericCountFileFormat getGenericFormat(File rawfile)
    {
        return GenericCountFileFormat.text;
    }


    @Override
    public boolean canConvert(String fileName, List<String> lines)
    {
        // The header may appear on any line, but it must match exactly, spacing included.
        for (String line : lines)
        {
            //HEADERLINE
            if (line.equals("DS Trig Num YYYY-MM-DD hh:mm:ss.sss Dr Ln  In     GapX Sn Raw    Div    Adj"))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    protected String doConvert(File input, File dirToWriteData, GeoCountsRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception
    {
        TriggerFile file = loadTriggers(input);
        RawTrafficData rtd = new RawTrafficData();
        // Station ID, channels and time range are derived from the loaded triggers, so loading
        // must come first.
        file.setHeader(rtd.header);
        rtd.header.F.FV.addSourceFile(input);
        // One running time per lane, indexed by lane number; zero marks a lane not seen yet.
        long[] lastTimes = new long[8];
        for (MetrocountIndEventConverterRec t : file.triggers)
        {
            // Only a lane's first trigger uses its own timestamp; later ones add the gap times
            // 1000 as milliseconds, so a first trigger at 08:00:00.000 followed by GapX 1.25 gives
            // 08:00:01.250.
            if (lastTimes[t.Ln] == 0)
            {
                lastTimes[t.Ln] = t.getTime();
            }
            else
            {
                lastTimes[t.Ln] += Math.round(t.GapX * 1000);
            }
            VehicleRec obs = rtd.header.VV.create(t.Ln, lastTimes[t.Ln]);
            rtd.addObservation(obs);
        }

        RawTrafficDataFilename fileName = file.toFilename();
        File resultFile = new File(dirToWriteData, fileName.toString());
        RawTrafficDataFileTXTEncoder.writeData(resultFile, rtd);
        return resultFile.getName();
    }


    public TriggerFile loadTriggers(File input) throws Exception
    {
        TriggerFile result = new TriggerFile();
        BufferedReader reader = new BufferedReader(new FileReader(input));
        try
        {
            String line = reader.readLine();
            do
            {
                // The station ID is the text between the first '[' after the label and the next
                // ']', so "Site: [ABC1] north" yields ABC1; without a closing bracket it stays
                // unset.
                if (line.startsWith("Site:"))
                {
                    int pos1 = line.indexOf('[', 5);
                    int pos2 = line.indexOf(']', pos1);
                    if (pos2 > -1)
                    {
                        result.stationID = line.substring(pos1 + 1, pos2);
                    }
                }
                // The header line marks where records begin; every remaining line is parsed as a
                // record and the method returns at end of file, so no later Site line is looked
                // at.
                if (line.startsWith("DS "))
                {
                    line = reader.readLine();
                    while (line != null)
                    {
                        try
                        {
                            MetrocountIndEventConverterRec rec = parse(line);
                            if (rec != null)
                            {
                                result.triggers.add(rec);
                            }
                            line = reader.readLine();
                        }
                        catch (Exception e)
                        {
                            // A parse failure is reported through the base class together with the
                            // offending line text.
                            super.throwConvertException(e.getMessage(), line);
                        }
                    }
                    return result;
                }
                line = reader.readLine();
            }
            while (line != null);
        }
        finally
        {
            reader.close();
        }
        return result;
    }


    private MetrocountIndEventConverterRec parse(String line)
    {
        // Short lines, such as blanks, and lines starting with In are skipped rather than parsed.
        if (line.length() < 10)
        {
            return null;
        }
        if (line.startsWith("In"))
        {
            return null;
        }
        MetrocountIndEventConverterRec result = new MetrocountIndEventConverterRec();
        // Fields are cut at fixed column positions matching the header, such as lane from columns
        // 39 to 40 and the gap from 45 to 53; the trigger number is hexadecimal, so 0000001A
        // parses as 26.
        result.DS = Integer.parseInt(line.substring(0, 2));
        result.Trig_Num = Integer.parseInt(line.substring(3, 11), 16);
        result.YYYY_MM_DD = line.substring(12, 22);
        result.hh_mm_ss_sss = line.substring(23, 35);
        result.Dr = line.charAt(37);
        result.Ln = Integer.parseInt(line.substring(39, 41).trim());
        result.In = line.substring(43, 45);
        result.GapX = Double.parseDouble(line.substring(45, 54).trim());
        try
        {
            result.Sn = Integer.parseInt(line.substring(55, 57).trim());
            result.Raw = Integer.parseInt(line.substring(58, 61).trim());
            result.Div = Double.parseDouble(line.substring(62, 68).trim());
            result.Adj = Double.parseDouble(line.substring(69).trim());
        }
        catch (Exception e)
        {
            //trailing fields are optional; keep the record without them
        }
        return result;
    }

    class MetrocountIndEventConverterRec implements TimedObject
    {
        int DS;
        int Trig_Num;
        String YYYY_MM_DD;
        String hh_mm_ss_sss;
        char Dr;
        int Ln;
        String In;
        double GapX;
        int Sn;
        int Raw;
        double Div;
        double Adj;


        @Override
        public long getTime()
        {
            // The month text is 1-based while the calendar expects 0-based, so month 03 becomes
            // index 2.
            GregorianCalendar gc = RawFmtUtils.newGregorianCalendar(Integer.parseInt(YYYY_MM_DD.substring(0, 4)),Integer.parseInt(YYYY_MM_DD.substring(5, 7)) - 1,Integer.parseInt(YYYY_MM_DD.substring(8, 10)),Integer.parseInt(hh_mm_ss_sss.substring(0, 2)));
            gc.set(Calendar.MINUTE, Integer.parseInt(hh_mm_ss_sss.substring(3, 5)));
            gc.set(Calendar.SECOND, Integer.parseInt(hh_mm_ss_sss.substring(6, 8)));
            gc.set(Calendar.MILLISECOND, Integer.parseInt(hh_mm_ss_sss.substring(9, 12)));
            return gc.getTimeInMillis();
        }
    }

    public class TriggerFile
    {
        public String stationID;
        public final List<MetrocountIndEventConverterRec> triggers = new ArrayList<MetrocountIndEventConverterRec>();

        public long getFirstTime()
        {
            return triggers.size() > 0 ? triggers.get(0).getTime() : 0;
        }


        public void setHeader(RawTrafficDataHeader header)
        {
            header.S.SI.set(stationID);
            // Channels 0 and 1 are always declared, whatever lane numbers the triggers carry.
            header.S.addChannel(0);
            header.S.addChannel(1);
            // The range runs from the first to the last trigger in file order; with no triggers
            // both ends are 0.
            header.S.SR.set(getFirstTime(), getLastTime());
        }


        public long getLastTime()
        {
            return triggers.size() > 0 ? triggers.get(triggers.size() - 1).getTime() : 0;
        }


        public RawTrafficDataFilename toFilename()
        {
            RawTrafficDataFilename result = new RawTrafficDataFilename();
            result.setStationID(stationID);
            result.setStartDate(RawFmtUtils.newGregorianCalendar(getFirstTime()));
            return result;
        }
    }
}
