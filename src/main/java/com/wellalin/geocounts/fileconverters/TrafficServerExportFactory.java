/*
 * Supplies export writers for traffic data by format key, split into a single-output kind and a
 * multi-output kind, each an enum that maps a key to a fully qualified class name. getFormatKeys
 * lists the keys of one kind. getInfo and the two newExport methods resolve a key to its constant
 * and instantiate the class by reflection. Two constants also try to attach an optional report
 * template from the helper's configuration after construction.
 */
package com.wellalin.geocounts.fileconverters;

import com.wellalin.traffic.WimnetWebHelper;

import geocounts.gcf.export.GeoCountsExportFactory;
import geocounts.gcf.export.GeoCountsExportInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class TrafficServerExportFactory implements GeoCountsExportFactory {

   /**
    * Template file name looked up by both report-printer constants that override create.
    */
   public static final String RJTReport = "RJTReport.xlsx";

   @Override
   public Set<String> getFormatKeys(boolean singleOrMulti) {

      HashSet<String> result = new HashSet<>();

      if (singleOrMulti) {
         for (VR_SingleOutput o : VR_SingleOutput.values()) {
            result.add(o.name());
         }
      } else {
         for (VR_MultiOutput o : VR_MultiOutput.values()) {
            result.add(o.name());
         }
      }

      return result;
   }

   @Override
   public GeoCountsExportInfo getInfo(String formatKey) throws Exception {
      // An unknown key makes the single-output valueOf throw, and so does any failure in its
      // create, so the key is then retried as a multi-output key. If that also fails to match, its
      // exception reaches the caller.
      try {
         return VR_SingleOutput.valueOf(formatKey).create().getInfo();
      } catch (Exception ex) {
         return VR_MultiOutput.valueOf(formatKey).create().getInfo();
      }
   }

   @Override
   public GeoCountsExportSingle newExportSingle(String formatKey) throws Exception {
      // The guard returns null before valueOf, which would throw NullPointerException. An unknown
      // non-null key still throws IllegalArgumentException here, whereas newExportMulti returns
      // null.
      if (formatKey == null) return null;
      VR_SingleOutput o = VR_SingleOutput.valueOf(formatKey);
      return o.create();
   }

   @Override
   public GeoCountsExportMulti newExportMulti(String formatKey) throws Exception {
      if (formatKey == null) return null;
      try {
         VR_MultiOutput o = VR_MultiOutput.valueOf(formatKey);
         return o.create();
      } catch (Exception e) {
         return null;
      }
   }

   public enum VR_SingleOutput {

      tis_wimnetcsv("gov.vicroads.traffic.encoders.WimnetCSVEncoder"),
      tis_viper_b2("gov.vicroads.traffic.encoders.ViperCSVEncoder"),
      tis_tirtl("gov.vicroads.traffic.encoders.TISTirtlEncoder"),
      tis_grarch_text("gov.vicroads.traffic.encoders.TISGR660Encoder"),
      mte_indveh_txt("com.wellalin.traffic.codecs.metrocount.MetrocountTextFileWriter"),
      taps_excel_csv("com.wellalin.traffic.thirdparty.taps.TAPSExcelPrinter"),

      taps_excel_xlsx("com.wellalin.traffic.thirdparty.taps.TAPSExcelPrinterXLSX"){
         @Override
         public GeoCountsExportSingle create() throws Exception {

            // Add the default template if available
            GeoCountsExportSingle result = super.create();

            // The template comes from the WIMNet configuration once WimnetWebHelper is initialised
            try {
               File f=null;
               // The service is queried only after the helper has been initialised. Otherwise, or
               // when no template file exists, the writer is returned without a template.
               if(WimnetWebHelper.hasInit()) {
                  f = WimnetWebHelper.getWimnetService().getConfiguration().getEmptyTemplateFile(RJTReport);
                  if(f!=null)
                     result.init(f.getAbsolutePath());
               }
            }
            catch(Throwable e) {
               // the template is optional
            }
            return result;
         }
      };

      public final String className;
      VR_SingleOutput(String cn) {
         className = cn;
      }
      public GeoCountsExportSingle create() throws Exception {
         // Needs a no-argument constructor; a failure to load or construct the class is thrown to
         // the caller.
         return (GeoCountsExportSingle) Class.forName(className).getDeclaredConstructor().newInstance();
      }
   }

   public enum VR_MultiOutput {

      mte_indveh_multi_txt("com.wellalin.traffic.codecs.metrocount.MetrocountTextFileMultiWriter"),
      taps_excel_multi_csv("com.wellalin.traffic.thirdparty.taps.TAPSExcelMultiPrinter"){

         @Override public GeoCountsExportMulti create() {

            // Add the default template if available
            GeoCountsExportMulti result = super.create();

            // The template comes from the WIMNet configuration once WimnetWebHelper is initialised
            try {
               // If super.create returned null, result.init throws NullPointerException here, the
               // catch absorbs it, and null is returned.
               File f=null;
               if(WimnetWebHelper.hasInit()) {
                  f = WimnetWebHelper.getWimnetService().getConfiguration().getEmptyTemplateFile(RJTReport);
                  if(f!=null)
                     result.init(f.getAbsolutePath());
               }
            }
            catch(Throwable e) {
               // the template is optional
            }
            return result;

         }

      };

      public final String className;
      VR_MultiOutput(String cn) {
         className = cn;
      }
      public GeoCountsExportMulti create() {
         try {
            // Only Exception is caught, so errors such as NoClassDefFoundError still propagate;
            // any other failure returns null.
            return (GeoCountsExportMulti) Class.forName(className).newInstance();
         } catch (Exception e) {
            return null;
         }
      }
   }
}
