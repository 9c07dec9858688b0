/*
 * Maps each lowercase key to a factory for one raw-count file converter, together with its display
 * metadata. Each constant passes a vendor and a description to the enum constructor, which copies
 * them and two flags into the constant's own info object, so the metadata is set once when the
 * enum initialises. Callers resolve a key through create, which matches names case-insensitively
 * and returns null when nothing matches, then call newConverter on the constant. Most constants
 * construct their converter directly; the later ones load it by class name or wrap construction in
 * a catch and return null on any failure, so callers must check for null.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.filters.EquipmentVendor;

import geocounts.GeoCountsRawFileConverter;
import geocounts.GeoCountsRawFileConverterInfo;

/**
 * Constant names double as the keys accepted by create, so renaming a constant breaks any stored
 * or configured key that used the old name. Declaration order is the order values() returns and
 * the order create scans.
 */
public enum TrafficCountConverterRegistry {

   /**
    * Two-argument constants go through the delegating constructor, so their
    * info.outputSingle_Or_Zipped is true; like every entry, this one returns a new converter on
    * each call.
    */
   geocounts(EquipmentVendor.Wellalin, "GEOCOUNTS Raw Count Format") { @Override public GeoCountsRawFileConverter newConverter() { return new GCDummyConverter(); } },
   jpeg(EquipmentVendor.Wellalin, "JPEG Format") { @Override public GeoCountsRawFileConverter newConverter() { return new JPEGConverter(); } },

   diamond_ubf(EquipmentVendor.DiamondTraffic, "Universal Binary Format") { @Override public GeoCountsRawFileConverter newConverter() { return new DiamondUniversalBinaryConverter(); } },

   metro_text(EquipmentVendor.Metrocount, "Individual Vehicle (Text)") { @Override public GeoCountsRawFileConverter newConverter() { return new MetrocountIndVehicleConverter(); } },
   metro_trigger(EquipmentVendor.Metrocount, "Individual Events") { @Override public GeoCountsRawFileConverter newConverter() { return new MetrocountIndEventConverter(); } },
   metro_eco(EquipmentVendor.Metrocount, "EC0 header (Binary)") { @Override public GeoCountsRawFileConverter newConverter() { return new MetrocountEC0VehicleConverter(); } },

   rta_rtc(EquipmentVendor.RTANSW, "Trafficorder") { @Override public GeoCountsRawFileConverter newConverter() { return new RMSRTCConverter(); } },

   nhvr_wimcsv(EquipmentVendor.NHVR, "NHVR WIM DB") { @Override public GeoCountsRawFileConverter newConverter() { return new NHVRWIMCSVConverter(); } },

   /**
    * Passing false as the third argument sets info.outputSingle_Or_Zipped to false, a value shared
    * only by this entry, scats_txt, trafx_veh and iss_autoscope; every other constant gets true.
    */
   scats_bin(EquipmentVendor.RTANSW,"SCATS VS (Binary)", false) { @Override public GeoCountsRawFileConverter newConverter() { return new SCATSConverter(); } },
   scats_txt(EquipmentVendor.RTANSW,"SCATS VS (Text)", false) { @Override public GeoCountsRawFileConverter newConverter() { return new SCATSCombinedTextConverter(); } },

   trafx_veh(EquipmentVendor.Wellalin,"TRAFx Vehicle", false) { @Override public GeoCountsRawFileConverter newConverter() { return new TraffXVehicleCounterConverter(); } },

   /**
    * From here the overrides use a multi-line body, but they behave like the one-line form above:
    * a fresh converter per call, with any constructor exception passed straight to the caller.
    */
   peek_3000_tally(EquipmentVendor.Peek,"BIN (Streeter)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new PEEKBINConverter();
      }
   },
   peek_pvr(EquipmentVendor.Peek,"PVR (Streeter)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new PEEKPVRConverter();
      }
   },
   peek_txt1(EquipmentVendor.Peek,"PRN (Streeter)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new PEEKPRNConverter();
      }
   },

   mikros_xtx(EquipmentVendor.Mikros,"XTX") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new MikrosXTXConverter();
      }
   },

   mikros_mxl(EquipmentVendor.Mikros, "MXL") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new MikrosMXLConverter();
      }
   },

   tirtl_csv(EquipmentVendor.CEOS,"TIRTL") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TirtlConverter();
      }
   },
   tirtl_cmp(EquipmentVendor.CEOS,"TIRTL Compressed") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TirtlCompressedConverter();
      }
   },

   hare_cmp(EquipmentVendor.CEOS,"HARE Compressed") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HareCompressedConverter();
      }
   },

   ird_isinc(EquipmentVendor.IRD, "iSINC") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new ISINCConverter();
      }
   },

   ird_aicount(EquipmentVendor.IRD, "AI Count") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new IRDAICountConverter();
      }
   },

   miovision_csv(EquipmentVendor.Miovision, "CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new MiovisionCSVConverter();
      }
   },

   /**
    * The description repeats the text used by miovision_csv, so descriptions do not identify a
    * converter on their own; only the constant name is unique.
    */
   ecoc_a(EquipmentVendor.EcoCounter, "CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new EcocounterCSVConverter();
      }
   },

   logiroad_txt(EquipmentVendor.Logiroad,"TXT") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new LogiroadTxtConverter();
      }
   },

   hr_arm(EquipmentVendor.HoustonRadar, "Armadillo Tracker") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new ArmadilloTxtConverter();
      }
   },

   hr_arm_dat(EquipmentVendor.HoustonRadar, "Armadillo DAT file") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new ArmadilloDatFileConverter();
      }
   },

   hr_tetryonrdcsv(EquipmentVendor.HoustonRadar, "Tetryon Raw Data CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TetryonCSVConverter();
      }
   },

   rtms_stat(EquipmentVendor.ISS,"RTMS") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new RTMSConverter();
      }
   },
   iss_autoscope(EquipmentVendor.ISS,"Autoscope Data Collector File", false) {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new AutoscopeDCFConverter();
      }
   },
   iss_intersectioncsv(EquipmentVendor.ISS,"Autoscope Intersection CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new AutoscopeIntersectionCSVConverter();
      }
   },
   trackmyride_gpscsv(EquipmentVendor.TrackMyRide,"TrackMyRide GPS CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TrackMyRideGPSCSVConverter();
      }
   },
   wavetronix_log(EquipmentVendor.WaveTronix,"HD125 Log File") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new WavetronixHD125TextConverter();
      }
   },
   wavetronix_ssc(EquipmentVendor.WaveTronix,"HD125 Setup File") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new WavetronixSSCTextConverter();
      }
   },
   wavetronix_mndot(EquipmentVendor.WaveTronix,"MnDOT Text Export") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new WavetronixMnDOTTextConverter();
      }
   },
   hdm_sequential(EquipmentVendor.MHCorbin,"HDM Sequential File") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HDMSequentialConverter();
      }
   },

   kistler_wimcsv(EquipmentVendor.Kistler, "Kistler WIM Logger") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new KistlerWIMLoggerConverter();
      }
   },

   cross_class_armitage(EquipmentVendor.Cross, "Cross Class") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new CrossClassLoggerConverter();
      }
   },

   viper_b2(EquipmentVendor.AppliedTraffic, "Viper") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new ViperConverter();
      }
   },

   hitrac100_bin(EquipmentVendor.TDC, "HiTrac Bin") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HiTracBinaryConverter();
      }
   },

   hitrac100_wim(EquipmentVendor.TDC, "HiTrac WIM Text") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HiTracWIMTextConverter();
      }
   },

   placemeter_csv1(EquipmentVendor.Placemeter, "Placemeter CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new PlacemeterCSVConverter();
      }
   },

   citylink(EquipmentVendor.CityLink, "CityLink WIMS") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new CityLinkWIMSConverter();
      }
   },

   afemas_tdl(EquipmentVendor.Afemas, "Turning Movement Count TDL") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TDLConverter();
      }
   },

   tm_gammant(EquipmentVendor.TimeMark, "TMWin PV LOG") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TimeMarkConverter();
      }
   },

   tm_events(EquipmentVendor.TimeMark, "TMWin Events") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TimeMarkEventFileConverter();
      }
   },

   quactreport_txt(EquipmentVendor.QualityCounts, "Report TXT") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new QualityCountsReportConverter();
      }
   },

   qtdf_txt(EquipmentVendor.QDOTMR, "QTDF TXT") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new QTDFConverter();
      }
   },

   reltraftmc_xls(EquipmentVendor.RelTrafData, "TMC Report Excel (RelTraf)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new ReliableTrafficExcelReportConverter();
      }
   },

   innovarytechtmc_xls(EquipmentVendor.Innovary, "TMC Report Excel (InnoTech)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new InnovaryTechExcelIntersectionReportConverter();
      }
   },

   aurizontmc_xls(EquipmentVendor.Aurizon, "TMC Report Excel (Aurizon)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new AurizonExcelTMCReportConverter();
      }
   },

   innovarytechmidblock_xls(EquipmentVendor.Innovary, "Midblock Report Excel (InnoTech)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new InnovaryTechExcelMidblockReportConverter();
      }
   },

   swatalliancemidblock_xls(EquipmentVendor.SwatAlliance, "Midblock Report Excel (Swat Alliance)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new SwatAllianceTrafficFileConverter();
      }
   },

   hrtrafficmidblock_xls(EquipmentVendor.HRTraffic, "Midblock Report Excel (HR Traffic)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HRTrafficFileConverter();
      }
   },

   fangrui_lidar(EquipmentVendor.Wellalin, "FangRui Lidar Zip") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new FangRuiLidarConverter();
      }
   },

   vanjee_lidar(EquipmentVendor.Vanjee, "Vanjee Lidar Decoder (Extended)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new VanjeeLidarConverter();
      }
   },

   vanjee_lidar2(EquipmentVendor.Vanjee, "Vanjee Lidar Decoder (Simple)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new VanjeeLidarSimpleConverter();
      }
   },

   vanjee_wim(EquipmentVendor.Vanjee, "Vanjee WIM Decoder") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new VanjeeWIMConverter();
      }
   },

   deltasoftwaresolutionstmc_xls(EquipmentVendor.DeltaSoftwareSolutions, "TMC Report Excel (Delta SS)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new DeltaSoftwareSolutionsExcelIntersectionReportConverter();
      }
   },

   deltasoftwaresolutionsmidblock_xls(EquipmentVendor.DeltaSoftwareSolutions, "Midblock Report Excel (Delta SS)") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new DeltaSoftwareSolutionsExcelMidblockReportConverter();
      }
   },

   wvdottmxls(EquipmentVendor.WVDOT, "WV DOT Turning Movement") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new WVTMDSpreadsheetConverter();
      }
   },

   pc_picotxt(EquipmentVendor.VehicleCounts, "TrafficViewer Pro CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new PicocounterCSVConverter();
      }
   },

   fhwa_tmg_merge(EquipmentVendor.FHWA, "TMG Traffic Data Class Seed Merger") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new TMGLengthSpeedMergerConverter();
      }
   },

   fhwa_tmg(EquipmentVendor.FHWA, "TMG Traffic Data Formats") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new FHWACardFormatConverter();
      }
   },

   ladotvdsxls(EquipmentVendor.LaDOTD, "La DOTD VDS Excel") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new LaDOTDVDSConverter();
      }
   },

   culway_crd(EquipmentVendor.ARRB, "Culway CRD") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new CulwayRawDataConverter();
      }
   },

   gr_m660(EquipmentVendor.GoldenRiver, "GR M660") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new GRM660Decoder();
      }
   },

   gr_m660_b(EquipmentVendor.GoldenRiver, "GR M660 Binary") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new GR660BinaryDecoder();
      }
   },

   gr_m660_vbv(EquipmentVendor.GoldenRiver, "GR M660 VBV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new GRM660VBVConverter();
      }
   },

   hera_statxml(EquipmentVendor.ECM, "Hera Stat and Mem XML") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new HeraStatMemXMLConverter();
      }
   },

   // The following converters are loaded by class name; null is returned when a class cannot be loaded
   vr_ind(EquipmentVendor.VicRoads, "Vic DOT IND") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         // Class.forName loads and initialises the class by its full name at call time, and
         // Class.newInstance needs an accessible no-argument constructor. The cast sits inside the
         // try, so a missing class, a linkage error, a failing constructor or a class that is not
         // a GeoCountsRawFileConverter all end in the catch.
         try {
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.VicRoadsINDConverter").newInstance();
         } catch (Throwable ex) {
            // Catching Throwable turns every one of those failures into a null result, so the
            // cause is discarded and the caller sees only null.
            return null;
         }
      }
   },

   sd_marulanexcel(EquipmentVendor.RTANSW, "Marulan Spreadsheet Format") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            // Same reflective pattern as vr_ind: any failure to load, build or cast the converter
            // yields null rather than an exception.
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.SensorDynamicsWIMExcelConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   /**
    * Unlike the reflective entries around it, this one constructs directly without a catch, so a
    * constructor exception reaches the caller instead of becoming null.
    */
   sd_wimcsv(EquipmentVendor.RTANSW, "Axle File and Vehicle CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         return new SensorDynamicsWIMConverter();
      }
   },

   vr_mc(EquipmentVendor.VicRoads, "Vic DOT MC") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.VicRoadsMCConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   vr_vd20svo(EquipmentVendor.VicRoads, "Vic DOT VD20SVO") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.VD20SVOConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   vr_vrtdtvp(EquipmentVendor.VicRoads, "Vic DOT Typical Daily Traffic Volume Profile") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.TypicalDailyTrafficVolumeProfileConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   vr_azurewim(EquipmentVendor.VicRoads, "Vic DOT Azure Export WIM CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.VicRoadsAzureExportWIMConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   wimnet_csv(EquipmentVendor.Wellalin, "WIMNet CSV") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            // The class name string must match the converter's package and name exactly; a
            // mismatch is not caught at compile time and shows up only as a null from
            // newConverter.
            return (GeoCountsRawFileConverter)Class.forName("com.wellalin.geocounts.fileconverters.WimnetCSVConverter").newInstance();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   ecm_mem(EquipmentVendor.ECM,"ECM MEM") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            // Direct construction inside a catch of Throwable turns constructor exceptions into
            // null. Errors raised while the class is first linked or initialised, such as
            // NoClassDefFoundError, become null as well.
            return new ECMMEMConverter();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   etg_scf(EquipmentVendor.ETG,"Server Card Format") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return new ExcelTechSCFConverter();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   etg_zet(EquipmentVendor.ETG,"Piezo Detector") {
      @Override
      public GeoCountsRawFileConverter newConverter() {
         try {
            return new ExcelTechZETConverter();
         } catch (Throwable ex) {
            return null;
         }
      }
   },

   /**
    * The lone semicolon closes the constant list, which the language requires before the field,
    * constructors and methods that follow.
    */
   ;

   /**
    * Each constant owns one info object, created during enum initialisation and filled by the
    * constructor. The reference is final but its fields are assignable, so a caller that changes
    * them changes the metadata every later caller of that constant sees.
    */
   public final GeoCountsRawFileConverterInfo info = new GeoCountsRawFileConverterInfo();

   /**
    * Delegates with true, giving outputSingle_Or_Zipped its default for constants that list only a
    * vendor and a description.
    */
   TrafficCountConverterRegistry(EquipmentVendor vendor, String desc) {
      this(vendor, desc, true);
   }
   /**
    * Runs once per constant during enum initialisation. A null vendor would throw
    * NullPointerException at getDescription and make the whole enum fail to initialise, so every
    * constant must name a vendor. count_Or_GeoLoc is set to true unconditionally, so every
    * constant starts with that value.
    */
   TrafficCountConverterRegistry(EquipmentVendor vendor, String desc, boolean outputSingle_Or_Zipped) {
      info.manufacturer = vendor.getDescription();
      info.description = desc;
      info.count_Or_GeoLoc = true;
      info.outputSingle_Or_Zipped = outputSingle_Or_Zipped;
   }
   /**
    * Runs a linear, case-insensitive match on the constant name and returns the first hit in
    * declaration order; for example, create("METRO_TEXT") and create("metro_text") both return
    * metro_text. A null or unknown key returns null instead of throwing, unlike the built-in
    * valueOf, which is case-sensitive and throws.
    */
   public static TrafficCountConverterRegistry create(String key) {
      for (TrafficCountConverterRegistry k : values()) {
         if (k.name().equalsIgnoreCase(key)) {
            return k;
         }
      }

      // Reached only when no name matched, which includes a null key, since equalsIgnoreCase(null)
      // returns false.
      return null;
   }

   /**
    * Every override shown builds a new instance per call rather than reusing one, so each caller
    * gets its own converter. Entries that wrap construction in a catch can return null, and
    * callers must handle that case.
    */
   public abstract GeoCountsRawFileConverter newConverter();

}
