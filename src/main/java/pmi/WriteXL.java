/*
 * Converts a tab-separated spectra results file and its sibling proteins file into a spreadsheet
 * workbook with three sheets: Summary, Spectra and Proteins. main picks one or more *.spectra.txt
 * inputs and handles each one in turn. For each input it reads both files as raw rows, maps each
 * header row to fixed record slots and per-column Validators, and parses and range-checks the data
 * rows into SpectraRecord or ProteinRecord objects. It then derives modification text for each
 * peptide and sorts both lists by rank. An optional rules file adds configuration rows to the
 * summary, and an optional combyne file adds an FDR line. createExcelSpreadsheet builds the three
 * sheets in that order on one streaming workbook, while the summary step also saves two chart PNGs
 * beside the output; header mapping must run before parsing, and the header row must be removed
 * from the raw list first.
 */
package pmi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.util.ShapeUtilities;

public class WriteXL {

    /**
     * The twenty one-letter residue codes, in the same order as the first twenty entries of
     * SpectraConstants.PEPTIDE_PREFIX.
     */
    final public static String residues = "GASPVTCLINDQKEMHFRYW";

    // validator data types (ordinal is stored in Validator.DataType)
    enum InputType {Integer,Double,String,Long};
    /**
     * Inclusive bounds and accepted string values for spectra columns. getSpectraHeaders passes
     * the same bounds to its Validators as literals and reads only the three string arrays from
     * here, so changing a bound in this class alone does not change what parseSpectra accepts.
     */
    public static class SpectraConstants
    {
        public static final double MASS_MIN                = 0;
        public static final double MASS_MAX                = Double.MAX_VALUE;
        public static final double M_Z_MIN                 = 0;
        public static final double M_Z_MAX                 = Double.MAX_VALUE;
        public static final int OFF_BY_MIN                 = Integer.MIN_VALUE;
        public static final int OFF_BY_MAX                 = Integer.MAX_VALUE;
        public static final double PPM_ERROR_MIN           = Double.NEGATIVE_INFINITY;
        public static final double PPM_ERROR_MAX           = Double.MAX_VALUE;
        public static final int PROTEIN_NUMBER_MIN         = 0;
        public static final int PROTEIN_NUMBER_MAX         = Integer.MAX_VALUE;
        public static final int RANK_MIN                   = 0;
        public static final int RANK_MAX                   = Integer.MAX_VALUE;
        public static final int NUM_UNIQUE_MIN             = 0;
        public static final int NUM_UNIQUE_MAX             = Integer.MAX_VALUE;
        public static final int POSITION_MIN               = 0;
        public static final int POSITION_MAX               = Integer.MAX_VALUE;
        public static final double SCORE_MIN               = Double.NEGATIVE_INFINITY;
        public static final double SCORE_MAX               = Double.MAX_VALUE;
        public static final double DELTA_MIN               = 0;
        public static final double DELTA_MAX               = Double.MAX_VALUE;
        public static final double LOG_PROB_MIN            = Double.NEGATIVE_INFINITY;
        /**
         * A log of a probability is never above zero, so zero is the upper bound and any positive
         * log probability fails validation.
         */
        public static final double LOG_PROB_MAX            = 0.0;
        public static final double DELTA_MOD_MIN           = 0;
        public static final double DELTA_MOD_MAX           = Double.MAX_VALUE;
        public static final double Z_SCORE_MIN             = Double.NEGATIVE_INFINITY;
        public static final double Z_SCORE_MAX             = Double.MAX_VALUE;
        /**
         * Handed to the cleavage column's Validator as string_prefix; the parse methods keep
         * string columns verbatim and do not test them against these values.
         */
        public static final String[] CLEAVAGE_VALUES = new String[]{"tryptic","tryptic*","nragged"};
        public static final String[] PROTEIN_PREFIX  = new String[]{">sp|",">gi|",">Reverse >sp|",">Reverse >gi|"};
        /**
         * Each code of residues followed by '.', plus "-."; setPeptideModification skips
         * everything up to the first '.' of a peptide, so these are the one-character lead-ins
         * before that dot.
         */
        public static final String[] PEPTIDE_PREFIX = new String[]{"G.","A.","S.","P.","V.","T.","C.","L.","I.","N.","D.","Q.","K.","E.","M.","H.","F.","R.","Y.","W.","-."};
    };

    // all validator classes are line structs that form members of a validator collection array
    public static class Validator
    {
        /**
         * Holds an InputType ordinal (Integer 0, Double 1, String 2, Long 3). parseSpectra and
         * parseProteins compare it only against the Integer and Double ordinals and treat any
         * other value as text.
         */
        public int DataType;
        /**
         * Bounds are boxed in the type of the constructor that set them (Integer, Long or Double)
         * and are null for string validators. The parse methods unbox them with (int) or (double)
         * casts chosen by DataType, so a box that doesn't match the ordinal throws
         * ClassCastException.
         */
        public Object min_value;
        public Object max_value;
        public String[] string_prefix;

        // int range validator
        public Validator(int min_value,int max_value) {
            DataType = InputType.Integer.ordinal();
            this.min_value = min_value;
            this.max_value = max_value;
            string_prefix = null;
        }

        // long range validator
        public Validator(long min_value,long max_value) {
            // No branch of parseSpectra or parseProteins handles the Long ordinal, so a column
            // given this validator is stored as its raw string with no range check.
            DataType = InputType.Long.ordinal();
            this.min_value = min_value;
            this.max_value = max_value;
            string_prefix = null;
        }

        // double range validator
        public Validator(double min_value,double max_value) {
            // Java picks this overload whenever either argument is a double. For example, new
            // Validator(0.0, Double.MAX_VALUE) lands here, while new Validator(0,
            // Integer.MAX_VALUE) resolves to the int constructor.
            DataType = InputType.Double.ordinal();
            this.min_value = min_value;
            this.max_value = max_value;
            string_prefix = null;
        }

        // string prefix validator
        public Validator(String[] string_prefix) {
            // min_value and max_value are null here, so nothing may cast them. The parse methods
            // store such a column's text unchanged and never read string_prefix.
            DataType = InputType.String.ordinal();
            min_value = null;
            max_value = null;
            this.string_prefix = string_prefix;
        }
    }

    /**
     * One parsed row of the spectra file. parseSpectra fills every field except sequence,
     * modifications and mods_count from slots 0 to 21 of its per-row array; a boxed field stays
     * null when the row is shorter than the header. The other three fields stay unset until
     * setPeptideModification runs.
     */
    public static class SpectraRecord {
        public String spectrum;
        public String comment;
        public String peptide;
        public Double  predicted_mass;
        public Double observed_mass;
        public Integer off_by_x;
        public Double ppm_error;
        public Double observed_m_z;
        public Integer protein_number;
        public Integer rank;
        public Integer num_unique;
        public String protein_name;
        public Integer position;
        public String cleavage;
        public Double score;
        public Double delta;
        public Double log_prob;
        public Double delta_mod;
        public Double z_score;
        public String sequence;
        public String modifications;
        public int mods_count;
        public String composition;  // glycan composition
        public String scanNumberList;
        public String scanTimeList;
    }

    /**
     * Bounds and prefixes for protein columns. getProteinHeaders reads only PROTEIN_PREFIX and the
     * two coverage bounds from here, and passes the other bounds as literals of the same value.
     */
    public static class ProteinConstants
    {
        public static final int RANK_MIN                   = 0;
        public static final int RANK_MAX                   = Integer.MAX_VALUE;
        public static final int PROTEIN_NUMBER_MIN         = 0;
        public static final int PROTEIN_NUMBER_MAX         = Integer.MAX_VALUE;
        public static final double LOG_PROB_MIN            = Double.NEGATIVE_INFINITY;
        public static final double LOG_PROB_MAX            = 0.0;
        public static final double BEST_LOG_PROB_MIN       = Double.NEGATIVE_INFINITY;
        public static final double BEST_LOG_PROB_MAX       = 0.0;
        public static final double BEST_SCORE_MIN          = 0.0;
        public static final double BEST_SCORE_MAX          = Double.MAX_VALUE;
        public static final double NUM_INTENSITY_MIN       = 0.0;
        public static final double NUM_INTENSITY_MAX       = Double.MAX_VALUE;
        public static final int NUM_SPECTRA_MIN            = 0;
        public static final int NUM_SPECTRA_MAX            = Integer.MAX_VALUE;
        public static final int NUM_UNIQUE_MIN             = 0;
        public static final int NUM_UNIQUE_MAX             = Integer.MAX_VALUE;
        public static final int NUM_MODIFIERS_MIN          = 0;
        public static final int NUM_MODIFIERS_MAX          = Integer.MAX_VALUE;
        /**
         * Integer limits widened to double, so the coverage Validator uses the double constructor
         * and accepts any value from -2147483648 to 2147483647, negatives included.
         */
        public static final double COVERAGE_MIN            = Integer.MIN_VALUE;
        public static final double COVERAGE_MAX            = Integer.MAX_VALUE;
        public static final int NUM_AAS_MIN                = 0;
        public static final int NUM_AAS_MAX                = Integer.MAX_VALUE;
        public static final String[] PROTEIN_PREFIX  = new String[]{">sp|",">gi|",">Reverse >sp|",">Reverse >gi|"};
    }

    /**
     * One parsed row of the proteins file, filled by parseProteins from slots 0 to 11 chosen by
     * getProteinHeaders; slot 3 holds bestLogProbability and slot 4 holds logProbability. A row
     * with a null logProbability is left out of the summary counts and plot, and its Proteins
     * sheet row shows only rank and description.
     */
    public static class ProteinRecord {
        public Integer rank;
        public Integer protein_number;
        public String description;
        public Double logProbability;
        public Double bestLogProbability;
        public Double bestScore;
        public Double numToIntensity;
        public Integer numSpectra;
        public Integer numUnique;
        public Integer numModifiers;
        public Double coverage;
        public Integer numAminoAcids;
    }

    // Sort the modifications so that they get written out in a consistent order
    public static class ModificationComparator implements Comparator<String> {

        /**
         * Orders modification strings made of a residue character, a bracket, an integer and a
         * bracket, such as "M[16]", first by residue character and then by the integer. Example:
         * "M[16]" sorts after "C[57]" because 'C' < 'M', and "M[-17]" sorts before "M[16]" because
         * -17 < 16.
         */
        @Override
        public int compare(String mod1, String mod2) {
            char ch1 = mod1.charAt(0);
            char ch2 = mod2.charAt(0);
            if (ch1 == ch2) {
                // The number sits between index 2 and the last character, so "C[57]" yields "57"
                // and "C[+57]" yields "+57", which Integer.valueOf also accepts. A body that is
                // not an integer throws NumberFormatException out of the sort.
                int val1 = Integer.valueOf(mod1.substring(2,mod1.length()-1));
                int val2 = Integer.valueOf(mod2.substring(2,mod2.length()-1));
                if (val1 == val2) return 0;
                else if (val1 < val2) return -1;
                else return 1;
            } else {
                if (ch1 < ch2) return -1;
                else return 1;
            }
        }
    }

    public static class SpectraDataRankComparator implements Comparator<SpectraRecord> {

        /**
         * Orders spectra ascending by rank, then starting position, then sequence length, then
         * mods_count, then score. A later key is consulted only when all earlier keys tie. main
         * sorts the parsed list with this comparator, so it fixes the row order of the Spectra
         * sheet.
         */
        @Override
        public int compare(SpectraRecord spectrum1, SpectraRecord spectrum2) {
            Integer rank1 = spectrum1.rank;
            // A null key on the first record returns -1 before the second record is looked at, so
            // records missing a key sort ahead of records that have it.
            if (rank1 == null) return -1;
            Integer rank2 = spectrum2.rank;
            if (rank2 == null) return 1;
            if (rank1 < rank2) return -1;
            else if (rank1 > rank2) return 1;
            else {
                Integer pos1 = spectrum1.position;
                if (pos1 == null) return -1;
                Integer pos2 = spectrum2.position;
                if (pos2 == null) return 1;
                if (pos1 < pos2) return -1;
                else if (pos1 > pos2) return 1;
                else {
                    String seq1 = spectrum1.sequence;
                    if (seq1 == null) return -1;
                    String seq2 = spectrum2.sequence;
                    if (seq2 == null) return 1;
                    if (seq1.length() < seq2.length()) return -1;
                    else if (seq1.length() > seq2.length()) return 1;
                    else {
                        Integer mod1 = spectrum1.mods_count;
                        if (mod1 == null) return -1;
                        Integer mod2 = spectrum2.mods_count;
                        if (mod2 == null) return 1;
                        if (mod1 < mod2) return -1;
                        else if (mod1 > mod2) return 1;
                        else {
                            Double score1 = spectrum1.score;
                            if (score1 == null) return -1;
                            Double score2 = spectrum2.score;
                            if (score2 == null) return 1;
                            if (score1 < score2) return -1;
                            else if (score1 > score2) return 1;
                            else return 0;
                        }
                    }
                }
            }
        }
    }

    // sort on 1) rank, 2) log probability
    public static class ProteinDataRankComparator implements Comparator<ProteinRecord> {

        /**
         * Orders proteins ascending by rank and, within a rank, by log probability ascending, so
         * the most negative value comes first.
         */
        @Override
        public int compare(ProteinRecord protein1, ProteinRecord protein2) {
            int rank1 = protein1.rank;
            int rank2 = protein2.rank;
            if (rank1 == rank2) {
                // A missing log probability stands in as 99999.99, far above any accepted value
                // (the validator caps log probability at 0). Such proteins therefore sort last
                // within their rank.
                double logProb1 = (protein1.logProbability == null) ? 99999.99 : protein1.logProbability;
                double logProb2 = (protein2.logProbability == null) ? 99999.99 : protein2.logProbability;
                if (logProb1 == logProb2) return 0;
                else if (logProb1 > logProb2) return 1;
                else return -1;
            } else {
                if (rank1 < rank2) return -1;
                else return 1;
            }
        }
    }

    public static class ProteinRankComparator implements Comparator<ArrayList<String>> {

        /**
         * Works on raw string rows of the proteins file. It orders by field 0, parsed as the
         * integer rank, ascending, then by field 4 parsed as a double, descending. Rows with four
         * or fewer fields use -99999.99 for that value, so they sort after every row of the same
         * rank that has one.
         */
        @Override
        public int compare(ArrayList<String> fields1, ArrayList<String> fields2) {
            int rank1 = Integer.valueOf(fields1.get(0));
            int rank2 = Integer.valueOf(fields2.get(0));
            if (rank1 == rank2) {
                double bestScore1 = -99999.99;
                double bestScore2 = -99999.99;
                if (fields1.size() > 4) bestScore1 = Double.valueOf(fields1.get(4));
                if (fields2.size() > 4) bestScore2 = Double.valueOf(fields2.get(4));
                if (bestScore1 == bestScore2) return 0;
                else if (bestScore1 < bestScore2) return 1;
                else return -1;
            } else {
                if (rank1 < rank2) return -1;
                else return 1;
            }
        }
    }

    public static class SpectraRankComparator implements Comparator<ArrayList<String>> {

        /**
         * Orders raw spectra rows by the integer in field 9 ascending, then by the text in field 2
         * in String.compareTo order, then by the double in field 14 descending. Example: two
         * rank-1 rows with the same field-2 text and values 40.5 and 52.1 in field 14 come out
         * 52.1 first.
         */
        @Override
        public int compare(ArrayList<String> fields1, ArrayList<String> fields2) {
            int rank1 = Integer.valueOf(fields1.get(9));
            int rank2 = Integer.valueOf(fields2.get(9));
            if (rank1 == rank2) {
                String peptide1 = fields1.get(2);
                String peptide2 = fields2.get(2);
                int compare = peptide1.compareTo(peptide2);
                if (compare == 0) {
                    double score1 = Double.valueOf(fields1.get(14));
                    double score2 = Double.valueOf(fields2.get(14));
                    if (score1 == score2) return 0;
                    else if (score1 > score2) return -1;
                    else return 1;
                } else {
                    return compare;
                }
            } else {
                if (rank1 < rank2) return -1;
                else return 1;
            }
        }

    }

    // parse a spectra arraylist
    public static ArrayList<WriteXL.SpectraRecord> parseSpectra(ArrayList<ArrayList<String>> spectra,HashMap<String,Integer> spectra_map,
                                                                ArrayList<WriteXL.Validator> validators,HashMap<Integer,Integer> column_to_spectra_name) {
        // Turns raw spectra rows, with the header already removed, into SpectraRecord objects.
        // Column col is checked with validators.get(col) and stored in the slot
        // column_to_spectra_name.get(col); both come from getSpectraHeaders. Any structural or
        // validation problem prints one message to stderr and returns null for the whole file
        // rather than a partial list.
        ArrayList<SpectraRecord> spectra_data = new ArrayList<>();
        if (spectra.size() == 0 || spectra_map.size() == 0 || validators.size() == 0) {
            System.err.println("empty spectra, hashmap, or validator arrays");
            return null;
        }
        // getSpectraHeaders adds one validator per recognized column but only one map key per
        // distinct field name. Two columns mapped to the same name therefore make the sizes differ
        // and stop the parse here.
        if (spectra_map.size() != validators.size()) {
            System.err.println("different spectra hashmap and validator array sizes");
            return null;
        }
        Validator validator;
        for(int line = 0; line < spectra.size(); line++) {
            ArrayList<String> elements = spectra.get(line);
            // Rows may be shorter than the header, which leaves the missing slots null. A longer
            // row has no validator for its extra fields, so it ends the parse.
            if (elements.size() > spectra_map.size()) {
                System.err.println("spectra line " + line + " contains more elements " + elements.size() + " than headers " + spectra_map.size());
                return null;
            }
            Object[] object = new Object[22];   // slots 0..21, fixed by getSpectraHeaders
            for(int col = 0; col < elements.size(); col++) {
                String str = elements.get(col);
                validator = validators.get(col);
                String cause = "";
                try {
                    if (validator.DataType == InputType.Integer.ordinal()) {
                        boolean negative = false;
                        // The sign is removed before parsing and restored when the value is
                        // stored, so the range test below sees the magnitude. Example: "-5"
                        // becomes "5" with negative set, passes the range test as 5, and is stored
                        // as -5. A lone "+" or "-" keeps its sign character and fails
                        // Integer.valueOf.
                        if (str.startsWith("+") && str.length() > 1) str = str.substring(1,str.length());
                        else if (str.startsWith("-") && str.length() > 1) {str = str.substring(1,str.length()); negative = true;}
                        int val = 0;
                        cause = "input_string=\"" + str + "\" is not an integer";
                        // An empty field counts as zero, so blank numeric cells pass validation
                        // and become 0 or 0.0 in the record.
                        if(str.compareTo("") == 0) val = 0;
                        else val = Integer.valueOf(str);
                        // cause is rewritten before the throw so the catch below reports which
                        // check failed. A NumberFormatException from Integer.valueOf itself keeps
                        // the earlier "is not an integer" text.
                        if (val < (int) validator.min_value || val > (int) validator.max_value) {
                            cause = "input_string=\"" + str + "\" out of [" + validator.min_value + "," + validator.max_value + "] range";
                            throw new NumberFormatException();
                        } else {
                            object[column_to_spectra_name.get(col)] = (negative ? -val : val);
                        }

                    } else if (validator.DataType == InputType.Double.ordinal()) {
                        double val = 0;
                        cause = "input_string=\"" + str + "\" is not a floating point number";
                        if(str.compareTo("") == 0) val = 0;
                        else val = Double.valueOf(str);
                        // Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
                        // NaN fails neither comparison, so it is stored as is.
                        if (val < (double) validator.min_value || val > (double) validator.max_value) {
                            cause = "input_string=\"" + str + "\" out of [" + validator.min_value + "," + validator.max_value + "] range";
                            throw new NumberFormatException();
                        } else {
                            object[column_to_spectra_name.get(col)] = val;
                        }
                    } else  {
                        // The String ordinal, the Long ordinal and any other DataType all land
                        // here and are stored verbatim.
                        object[column_to_spectra_name.get(col)] = str;
                    }
                } catch (NumberFormatException e) {
                    // Range failures and unparsable text reach this handler the same way, through
                    // NumberFormatException, and both abandon the whole parse.
                    System.err.println("spectra validation error in line=" + line + ", column=" + col + ": " + cause);
                    return null;
                }

            }

            // The record is appended to the list before its fields are set. Each cast below
            // matches the type the branches above store for that slot's validator, so a slot whose
            // validator type differs from its cast throws ClassCastException.
            SpectraRecord record = new SpectraRecord();
            spectra_data.add(record);
            record.spectrum = (String) object[0];
            record.comment = (String) object[1];
            record.peptide = (String) object[2];
            record.predicted_mass = (Double) object[3];
            record.observed_mass = (Double) object[4];
            record.off_by_x = (Integer) object[5];
            record.ppm_error = (Double) object[6];
            record.observed_m_z = (Double) object[7];
            record.protein_number = (Integer) object[8];
            record.rank = (Integer) object[9];
            record.num_unique = (Integer) object[10];
            record.protein_name = (String) object[11];
            record.position = (Integer) object[12];
            record.cleavage = (String) object[13];
            record.score = (Double) object[14];
            record.delta = (Double) object[15];
            record.log_prob = (Double) object[16];
            // Optional columns are copied only when their header was seen. Absent z_score and
            // delta_mod stay null, while absent composition and scan lists become empty strings,
            // which the sheet code writes and tests without null checks.
            if (spectra_map.containsKey("z_score")) {
                record.z_score = (Double) object[17];
            }
            if (spectra_map.containsKey("delta_mod")) {
                record.delta_mod = (Double) object[18];
            }
            if (spectra_map.containsKey("composition")) {
                record.composition = (String) object[19];
            } else {
                record.composition = "";
            }
            if (spectra_map.containsKey("scannumberlist")) {
                record.scanNumberList = (String) object[20];
            } else {
                record.scanNumberList = "";
            }
            if (spectra_map.containsKey("scantimelist")) {
                record.scanTimeList = (String) object[21];
            } else {
                record.scanTimeList = "";
            }
        }
        return spectra_data;
    }

    public static ArrayList<WriteXL.ProteinRecord> parseProteins(ArrayList<ArrayList<String>> proteins,HashMap<String,Integer> protein_map,
                                                                 ArrayList<WriteXL.Validator> validators,HashMap<Integer,Integer> column_to_protein_name) {
        // Same scheme as parseSpectra, applied to protein rows. The slot array is sized by the
        // header map, and integers get no sign stripping because Integer.valueOf handles a leading
        // sign itself. Unlike parseSpectra, a row whose first field fails validation is skipped
        // instead of ending the parse.
        ArrayList<ProteinRecord> protein_data = new ArrayList<>();
        if (proteins.size() == 0 || protein_map.size() == 0 || validators.size() == 0) {
            System.err.println("empty spectra, hashmap, or validator arrays");
            return null;
        }
        if (protein_map.size() != validators.size()) {
            System.err.println("different protein hashmap and validator array sizes");
            return null;
        }
        Validator validator;
        for(int line = 0; line < proteins.size(); line++) {
            ArrayList<String> elements = proteins.get(line);
            if (elements.size() > protein_map.size()) {
                System.err.println("spectra line " + line + " contains more elements " + elements.size() + " than headers " + protein_map.size());
                return null;
            }
            // A fresh array is made for each row, so values never carry over from the previous
            // row.
            Object[] object = new Object[protein_map.size()];
            for(int col = 0; col < elements.size(); col++) {
                String str = elements.get(col);
                validator = validators.get(col);
                String cause = "";
                try {
                    if (validator.DataType == InputType.Integer.ordinal()) {

                        cause = "input_string=\"" + str + "\" is not an integer";
                        int val = 0;
                        if(str.compareTo("") == 0) val = 0;
                        else val = Integer.valueOf(str);
                        if (val < (int) validator.min_value || val > (int) validator.max_value) {
                            cause = "input_string=\"" + str + "\" out of [" + validator.min_value + "," + validator.max_value + "] range";
                            throw new NumberFormatException();
                        } else {
                            object[column_to_protein_name.get(col)] = val;
                        }
                    } else if (validator.DataType == InputType.Double.ordinal()) {
                        double val = 0;
                        cause = "input_string=\"" + str + "\" is not a floating point number";
                        if(str.compareTo("") == 0) val = 0;
                        else val = Double.valueOf(str);
                        if (val < (double) validator.min_value || val > (double) validator.max_value) {
                            cause = "input_string=\"" + str + "\" out of [" + validator.min_value + "," + validator.max_value + "] range";
                            throw new NumberFormatException();
                        } else {
                            object[column_to_protein_name.get(col)] = val;
                        }
                    } else {
                        object[column_to_protein_name.get(col)] = str;
                    }
                } catch (NumberFormatException e) {
                    // A failure in the first field drops just this row: nothing has been stored
                    // yet, so object[0] stays null and the check below skips the row. Lines whose
                    // first field is not a valid rank therefore pass through without failing the
                    // file.
                    if (col == 0) break;    // higher level function indicator
                    System.err.println("protein validation error in line=" + line + ", column=" + col + ": " + cause);
                    return null;
                }
            }

            // A row whose rank slot stayed null produces no record. This covers both the break
            // above and a row too short to reach the rank column.
            if (object == null || object[0] == null) continue;  // higher level function indicator

            ProteinRecord record = new ProteinRecord();
            protein_data.add(record);
            record.rank = (Integer) object[0];
            record.protein_number = (Integer) object[1];
            record.description = (String) object[2];
            record.bestLogProbability = (Double) object[3];
            record.logProbability = (Double) object[4];
            record.bestScore = (Double) object[5];
            record.numToIntensity = (Double) object[6];
            record.numSpectra = (Integer) object[7];
            record.numUnique = (Integer) object[8];
            record.numModifiers = (Integer) object[9];
            record.coverage = (Double) object[10];
            record.numAminoAcids = (Integer) object[11];
        }
        return protein_data;
    }

    // read a spectra text file and return a collection
    public static boolean readSpectraFile(String filename, ArrayList<ArrayList<String>> spectra) {
        // Reads a tab-separated file into rows of trimmed fields, header row included. The first
        // row must have at least 18 fields, and its first three fields must begin with "Spectrum",
        // "Comment" and "Peptide". The method also returns false when the file is missing or an
        // IOException occurs; later rows are not checked here.
        spectra.clear();
        if (!new File(filename).exists()) {
            System.out.println("can't find spectra file = \"" + filename + "\"");
            return false;
        }
        String[] elements;
        String line = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            while ((line = in.readLine()) != null) {
                // String.split drops trailing empty strings, so a row ending in empty fields comes
                // back shorter than the header. parseSpectra accepts that and leaves the missing
                // slots null.
                elements = line.split("\t");
                ArrayList<String> data = new ArrayList<>();
                spectra.add(data);

                // clean the data
                for (int ii = 0; ii < elements.length; ii++) {
                    data.add(elements[ii].trim());
                }

                // the first line contains the name of the spectra column headers
                if (spectra.size() == 1) {
                    if (elements.length < 18) {
                        System.out.println("incorrect spectra file = \"" + filename + "\", too few elements, giving up!");
                        in.close();
                        return false;
                    }
                    if (data.get(0).startsWith("Spectrum") && data.get(1).startsWith("Comment") && data.get(2).startsWith("Peptide")) {
                        // all Ok
                    } else {
                        System.out.println("incorrect spectra file = \"" + filename + "\", incorrect elements, giving up!");
                        in.close();
                        return false;
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean readProteinsFile(String filename,ArrayList<ArrayList<String>> proteins)
    {
        // Same contract as readSpectraFile, applied to the proteins file. Here the header needs at
        // least 10 fields, and its first three must begin with "Rank", "Protein" and
        // "Description".
        proteins.clear();
        if (!new File(filename).exists()) {
            System.out.println("can't find proteins file = \"" + filename + "\"");
            return false;
        }
        String[] elements;
        String line = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            while ((line = in.readLine()) != null) {
                elements = line.split("\t");
                ArrayList<String> data = new ArrayList<>();
                proteins.add(data);

                // clean the data
                for (int ii = 0; ii < elements.length; ii++) {
                    data.add(elements[ii].trim());
                }

                // the first line contains the name of the protein column headers
                if (proteins.size() == 1) {
                    if (elements.length < 10) {
                        System.out.println("incorrect proteins file = \"" + filename + "\", too few elements, giving up!");
                        in.close();
                        return false;
                    }
                    if (data.get(0).startsWith("Rank") && data.get(1).startsWith("Protein") && data.get(2).startsWith("Description")) {
                        // all Ok
                    } else {
                        System.out.println("incorrect proteins file = \"" + filename + "\", incorrect elements, giving up!");
                        in.close();
                        return false;
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean readRulesFile(String filename, ArrayList<ArrayList<String>> rules) {
        // Reads key=value lines into two-element rows holding the trimmed key and value. Blank
        // lines and lines with an empty key are skipped, and a line with no '=' or nothing after
        // it gets an empty value. Only the text between the first and second '=' is kept, so
        // "a=b=c" gives ["a","b"]. Returns false when the file is missing or unreadable.
        rules.clear();
        if (!new File(filename).exists()) {
            System.out.println("caution: can't find rules file = \"" + filename + "\"");
            return false;
        }
        String line = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(filename));
            while ((line = in.readLine()) != null) {
                String[] elements = line.split("=");
                if (elements.length == 0) continue;
                String str0 = elements[0].trim();
                if (str0.length() == 0) continue;
                ArrayList<String> data = new ArrayList<>();
                rules.add(data);
                // Each added row always has exactly two entries, so code that reads rule_i.get(1)
                // never runs past the end.
                if (elements.length == 1) {
                   data.add(str0);
                   data.add("");
                } else {
                    data.add(str0);
                    data.add(elements[1].trim());
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static float readCombyneFile(String filename) {
        // Scans at most the first ten lines for one of the form "<number> <phrase>", where the
        // phrase matches "percent estimated spectrum match FDR on true proteins" ignoring case,
        // and returns the number. Example: "1.25 percent estimated spectrum match FDR on true
        // proteins" returns 1.25f. Returns -1.0f when the file is missing, unreadable or has no
        // such line; createSummarySheet shows "--" for any negative value.
        if (!new File(filename).exists()) {
            System.out.println("caution: can't find combyne (estimated FDR) file = \"" + filename + "\"");
            return -1.0f;
        }
        String line = null;
        try {
            int count = 0;
            BufferedReader in = new BufferedReader(new FileReader(filename));
            while ((line = in.readLine()) != null) {
                // Reading an eleventh line stops the search with this message. A file of ten or
                // fewer lines without a match simply ends the loop.
                if (++count > 10) {
                    System.out.println("caution: can't find estimated FDR in combyne file = \"" + filename + "\"");
                    break;
                }
                line = line.trim();
                // Only the first space splits the line, so the number may not contain a space
                // while the phrase may contain several. A number that Float.valueOf rejects is
                // skipped below, and the search goes on to the next line.
                int pos = line.indexOf(" ");
                if (pos < 0) continue;
                String str = line.substring(pos+1,line.length()).trim();
                if (str.compareToIgnoreCase("percent estimated spectrum match FDR on true proteins") != 0) continue;
                str = line.substring(0,pos);
                if (str.length() == 0) continue;
                try {
                    float fdr = Float.valueOf(str);
                    in.close();
                    return fdr;
                }
                catch (NumberFormatException e) {
                    ;
                }
            }
            in.close();
            return -1.0f;
        } catch (IOException e) {
            System.out.println("caution: IOException in reading combyne file = \"" + filename + "\"");
            return -1.0f;
        }
    }

    public static void createSummarySheet(ArrayList<SpectraRecord> spectra,ArrayList<ProteinRecord> proteins,
                                          ArrayList<ArrayList<String>> rules, String spectra_file, String protein_file,
                                          String rule_file, float fdr, long run_time_millisec, int number_of_cores,
                                          String outputFile, SXSSFWorkbook out_wb) {
        // Builds the Summary sheet on the underlying XSSFWorkbook, using XSSF types for rich text
        // and RGB fills. The sheet holds file names, date, formatted run time, forward and reverse
        // protein counts, unique forward peptide and spectrum counts, the FDR and the rules table.
        // It also places three pictures: the protein score plot, the precursor mass error plot and
        // a logo. Each plot is rendered to PNG bytes once, written beside outputFile and embedded;
        // progress timings go to stdout tagged s, x, y and z.
        long start_time = System.currentTimeMillis();

        XSSFWorkbook wb = out_wb.getXSSFWorkbook();

        // create a worksheet called Summary
        XSSFSheet sheet1 = wb.createSheet("Summary");

        // size the summary sheet columns
        int rule_width = 0;
        int value_width = 0;
        // The lengths of the longest rule name and the longest value are measured in characters,
        // for sizing columns 1 and 2 below.
        for(int ii = 0; ii < rules.size(); ii++) {
            ArrayList<String> rule_i = rules.get(ii);
            int width = rule_i.get(0).length();
            if (width > rule_width) rule_width = width;
            if (rule_i.size() > 1) {
                width = rule_i.get(1).length();
                if (width > value_width) value_width = width;
            }
        }

        // get forward and reversed protein counts and peptides and spectra identified
        int forward_protein_cnt = 0;
        int reverse_protein_cnt = 0;
        ArrayList<Integer> protein_ranks = new ArrayList<>();
        ArrayList<Double>  protein_scores = new ArrayList<>();
        ArrayList<Integer> protein_reverse = new ArrayList<>();
        // Only proteins with a log probability are counted. protein_ranks, protein_scores and
        // protein_reverse grow together, so one index addresses the same protein in all three,
        // which the plot loop relies on.
        for (int ii = 0; ii < proteins.size(); ii++) {
            ProteinRecord protein_i = proteins.get(ii);
            if (protein_i.logProbability != null) {
                protein_ranks.add(protein_i.rank);
                protein_scores.add(protein_i.logProbability);
                String str = protein_i.description.toLowerCase();
                // A description counts as a reverse hit when, lowercased, it starts with any of
                // the twelve listed prefixes. The same test is repeated for spectra below, in the
                // recalibration pass, and for the blue protein-name style on both data sheets.
                if (str.startsWith(">reverse") || str.startsWith(">###rev###") || str.startsWith(">decoy") || str.startsWith(">rand") ||
                        str.startsWith(">shuffle") || str.startsWith("*rev*") || str.startsWith(">>reverse") || str.startsWith(">>###rev###") ||
                        str.startsWith(">>decoy") || str.startsWith(">>rand") || str.startsWith(">>shuffle") || str.startsWith(">*rev*")) {
                    // a reverse hit
                    protein_reverse.add(1);
                    ++reverse_protein_cnt;
                }
                else  {
                    // a forward protein
                    protein_reverse.add(0);
                    ++forward_protein_cnt;
                }
            }
        }
        // Maps keyed by spectrum and by peptide text count distinct values among forward spectra;
        // only each map's size is used. Example: three forward rows with spectra a, a, b and
        // peptides P, Q, Q give 2 spectra and 2 peptides.
        HashMap<String,Integer> unique_spectra_cnt = new HashMap<>();
        HashMap<String,Integer> unique_peptide_cnt = new HashMap<>();
        for (int ii = 0; ii < spectra.size(); ii++) {
            SpectraRecord spectra_i = spectra.get(ii);
            String str = spectra_i.protein_name.toLowerCase();
            if (str.startsWith(">reverse") || str.startsWith(">###rev###") || str.startsWith(">decoy") || str.startsWith(">rand") ||
                    str.startsWith(">shuffle") || str.startsWith("*rev*") || str.startsWith(">>reverse") || str.startsWith(">>###rev###") ||
                    str.startsWith(">>decoy") || str.startsWith(">>rand") || str.startsWith(">>shuffle") || str.startsWith(">*rev*"))  {
                continue;
            }
            else  {
                unique_spectra_cnt.put(spectra_i.spectrum, ii);
                unique_peptide_cnt.put(spectra_i.peptide, ii);
            }
        }

        // format the runtime
        String elapsed_time = "";
        // Splits the milliseconds into days, hours, minutes and whole seconds, dropping zero units
        // except seconds. Example: 3,723,000 ms is 1 hour, 2 minutes and 3 seconds, shown as "1
        // hours, 2 minutes, 3 seconds", with "; on 8 cores" appended when number_of_cores is 8. A
        // negative value, the unspecified default from main, leaves the text empty.
        if (run_time_millisec >= 0) {
            long millisec   = run_time_millisec;
            long days    = TimeUnit.MILLISECONDS.toDays(run_time_millisec);
            millisec   -= TimeUnit.DAYS.toMillis(days);
            long hours   = TimeUnit.MILLISECONDS.toHours(millisec);
            millisec   -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisec);
            millisec   -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisec);
            StringBuilder sb = new StringBuilder(86);
            if (days > 0) {
                sb.append(days);
                sb.append(" days, ");
            }
            if (hours > 0) {
                sb.append(hours);
                sb.append(" hours, ");
            }
            if (minutes > 0) {
                sb.append(minutes);
                sb.append(" minutes, ");
            }
            sb.append(seconds);
            sb.append(" seconds");
            if (number_of_cores > 0) {
                sb.append("; on ");
                sb.append(number_of_cores);
                sb.append(" cores");
            }
            elapsed_time = sb.toString();
        }

        // resize the summary sheet
        final int DPI_WIDTH = 260;    // approximate pixel width of font at normal zoom
        sheet1.setColumnWidth(0,1500);
        // Column widths are in 1/256ths of a character, so 260 per letter is a little over one
        // character each. The rule column is at least 11440 wide and grows for longer names; a
        // 50-character rule name gives 13000.
        sheet1.setColumnWidth(1,Math.max((rule_width*DPI_WIDTH), 11440));  // 260 is approximate width of each letter
        sheet1.setColumnWidth(2,Math.max((value_width*DPI_WIDTH), 3000));
        sheet1.setColumnWidth(3,750);

        // add some global custom cell styles
        XSSFCellStyle white_left_glow = wb.createCellStyle();
        white_left_glow.setAlignment(HorizontalAlignment.LEFT);
        white_left_glow.setVerticalAlignment(VerticalAlignment.CENTER);
        // The same pale RGB fill (220,220,190) backs every Summary style, so the labelled areas
        // share one background.
        white_left_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_left_glow.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFCellStyle white_right_glow = wb.createCellStyle();
        white_right_glow.setAlignment(HorizontalAlignment.RIGHT);
        white_right_glow.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_right_glow.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFCellStyle white_wrap_glow = wb.createCellStyle();
        white_wrap_glow.setWrapText(true);
        white_wrap_glow.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_glow.setBorderBottom(BorderStyle.THIN);
        white_wrap_glow.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_wrap_glow.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        XSSFCellStyle white_left_glow_bold = wb.createCellStyle();
        white_left_glow_bold.setAlignment(HorizontalAlignment.LEFT);
        white_left_glow_bold.setVerticalAlignment(VerticalAlignment.CENTER);
        white_left_glow_bold.setFillForegroundColor(new XSSFColor(new Color(220,220,190)));
        white_left_glow_bold.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        XSSFFont bold_font = wb.createFont();
        bold_font.setBold(true);
        bold_font.setColor(new XSSFColor(Color.blue));
        white_left_glow_bold.setFont(bold_font);

        // bfont, bold white, colors the label span of each numbered rich-text line; bold_font,
        // bold blue, styles the section headings through white_left_glow_bold.
        XSSFFont bfont = wb.createFont();
        bfont.setBold(true);
        bfont.setColor(new XSSFColor(Color.white));

        XSSFFont font = wb.createFont();
        font.setColor(new XSSFColor(Color.RED));

        // add the summary elements
        XSSFRow outRow = sheet1.createRow(0);
        XSSFCell outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow_bold);
        outCell.setCellValue("Summary:");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow_bold);
        outCell.setCellValue("");
        outCell = outRow.createCell(12);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow_bold);
        outCell.setCellValue("");
        // Row 0 is merged across columns 0 to 12 as the title band; the logo placed later starts
        // at column 13, just past it.
        sheet1.addMergedRegion(new CellRangeAddress(0, 0, 0, 12));
        outRow = sheet1.createRow(1);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        XSSFRichTextString richString = new XSSFRichTextString("1) Input data file:  " + spectra_file);
        font.setColor(new XSSFColor(Color.black));
        // applyFont takes a start-inclusive, end-exclusive character range. Start 3 skips the "1)
        // " prefix and end 18 stops before the colon, so exactly "Input data file" is bold white
        // while the path keeps the default font. The later lines use the same start with end
        // positions fitted to their own labels.
        richString.applyFont(3,18,bfont);
        outCell.setCellValue(richString);
        sheet1.addMergedRegion(new CellRangeAddress(1, 1, 1, 12));
        outRow = sheet1.createRow(2);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        richString = new XSSFRichTextString("2) Protein database:  " + protein_file);
        richString.applyFont(3,19,bfont);
        outCell.setCellValue(richString);
        sheet1.addMergedRegion(new CellRangeAddress(2, 2, 1, 12));
        outRow = sheet1.createRow(3);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        String rfile = rule_file;
        if (rfile == null)  {
            rfile = "";
        } else {
            String name = new File(rfile).getName();
            // A parameter source named rules_friendly.txt in any letter case is shown with
            // params.prf substituted. replace is case-sensitive, so a differently cased name is
            // shown unchanged.
            if (name.compareToIgnoreCase("rules_friendly.txt") == 0) rfile = rfile.replace("rules_friendly.txt","params.prf");
        }
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        richString = new XSSFRichTextString("3) Parameter file:  " + rfile);
        richString.applyFont(3,17,bfont);
        outCell.setCellValue(richString);
        sheet1.addMergedRegion(new CellRangeAddress(3, 3, 1, 12));
        outRow = sheet1.createRow(4);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        richString = new XSSFRichTextString("4) Date/Time:  " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
        richString.applyFont(3,15,bfont);
        outCell.setCellValue(richString);
        sheet1.addMergedRegion(new CellRangeAddress(4, 4, 1, 12));
        outRow = sheet1.createRow(5);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        richString = new XSSFRichTextString("5) RunTime:  " + elapsed_time);
        richString.applyFont(3,11,bfont);
        outCell.setCellValue(richString);
        sheet1.addMergedRegion(new CellRangeAddress(5, 5, 1, 12));

        outRow = sheet1.createRow(7);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow_bold);
        outCell.setCellValue("Summary Statistics:");
        sheet1.addMergedRegion(new CellRangeAddress(7, 7, 0, 2));

        outRow = sheet1.createRow(8);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("1) Reporting " + forward_protein_cnt + " forward and " + reverse_protein_cnt + " reverse proteins");
        sheet1.addMergedRegion(new CellRangeAddress(8, 8, 1, 2));

        outRow = sheet1.createRow(9);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("2) " + unique_peptide_cnt.size() + " unique forward peptides");
        sheet1.addMergedRegion(new CellRangeAddress(9, 9, 1, 2));

        outRow = sheet1.createRow(10);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("3) " + unique_spectra_cnt.size() + " spectra matched to forward peptides");
        sheet1.addMergedRegion(new CellRangeAddress(10, 10, 1, 2));

        outRow = sheet1.createRow(11);
        outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        outCell.setCellValue("");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_left_glow);
        // The FDR is rounded to one decimal: 2.347 gives (int)(23.47 + 0.5) = 23, then 2.3, shown
        // as "2.3%". Any negative value, as returned when no FDR was found, shows "--".
        outCell.setCellValue("4) Estimated spectrum-level FDR on true proteins is " +
                             (fdr >= 0 ? (((int) (fdr * 10.0f + 0.5)/10.0f) + "%") : "--"));
        sheet1.addMergedRegion(new CellRangeAddress(11, 11, 1, 2));

        // Rows 6 and 12 stay empty as spacers. The rules table starts at row 13 with a heading,
        // has a column header row at 14, and lists one rule per row from row 15, numbered from 0.
        int row_start = 13;
        if (rules.size() > 0) {
            outRow = sheet1.createRow(row_start);
            outCell = outRow.createCell(0);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left_glow_bold);
            outCell.setCellValue("Recorded protein search configuration:");
            sheet1.addMergedRegion(new CellRangeAddress(row_start, row_start, 0, 2));
            row_start += 1;
            outRow = sheet1.createRow(row_start);
            outCell = outRow.createCell(0);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_wrap_glow);
            outCell.setCellValue("Num");
            outCell = outRow.createCell(1);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_wrap_glow);
            outCell.setCellValue("Rule");
            outCell = outRow.createCell(2);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_wrap_glow);
            outCell.setCellValue("Value");
            row_start += 1;
            for (int ii = 0; ii < rules.size(); ii++) {
                ArrayList<String> rule_i = rules.get(ii);
                outRow = sheet1.createRow(ii + row_start);
                outCell = outRow.createCell(0);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right_glow);
                outCell.setCellValue(ii);
                outCell = outRow.createCell(1);
                outCell.setCellType(CellType.STRING);
                outCell.setCellStyle(white_left_glow);
                outCell.setCellValue(rule_i.get(0));
                if(rule_i.size() > 1) {
                    outCell = outRow.createCell(2);
                    outCell.setCellType(CellType.STRING);
                    outCell.setCellStyle(white_right_glow);
                    outCell.setCellValue(rule_i.get(1));
                } else {
                    outCell = outRow.createCell(2);
                    outCell.setCellType(CellType.STRING);
                    outCell.setCellStyle(white_left_glow);
                    outCell.setCellValue("");
                }
            }
        }

        // Timing marks, each in milliseconds on one stdout line: s for the text part, x for the
        // data pass, y for the error plot and z for placing pictures.
        long delta_time = System.currentTimeMillis();
        System.out.print("[s" + (delta_time-start_time) + "]");

        // create the scatter plot of protein data
        start_time = System.currentTimeMillis();
        XYSeries series2 = new XYSeries("Forward Proteins");
        XYSeries series3 = new XYSeries("Reverse Proteins");
        // Y values are |log p|, so more negative log probabilities plot higher. Reverse hits go to
        // series3 and forward proteins to series2.
        for(int ii =0; ii < protein_ranks.size(); ii++) {
            if(protein_reverse.get(ii) > 0) series3.add((double) protein_ranks.get(ii),Math.abs(protein_scores.get(ii)));
            else series2.add((double) protein_ranks.get(ii),Math.abs(protein_scores.get(ii)));
        }
        XYSeriesCollection dataset = new XYSeriesCollection();
        // Series order fixes the look in createChartXYLineAndShape: index 0 (reverse) becomes red
        // open circles and index 1 (forward) blue crosses. The reversed legend then lists forward
        // first.
        dataset.addSeries(series3);
        dataset.addSeries(series2);
        // Rendered at 775 by 581 pixels. The error plot below uses the same size, so the two
        // anchored pictures line up.
        BufferedImage bimg = createChartXYLineAndShape(dataset,"Protein Score Plot","Protein Rank","|Log p-value|",775,581);
        ByteArrayOutputStream byte_stream = new ByteArrayOutputStream();
        byte[] image_bytes = null;
        try {
            ImageIO.write(bimg, "png", byte_stream);
            byte_stream.flush();
            image_bytes = byte_stream.toByteArray();
            // The PNG file goes in the output file's directory. When outputFile has no separator
            // after its first character, pos is not above 0 and no file is written, but the bytes
            // are still embedded.
            int pos = outputFile.lastIndexOf(File.separatorChar);
            if (pos > 0) {
                String plotfile = outputFile.substring(0,pos+1) + "protein_score_plot.png";
                try {
                    FileOutputStream plot_out = new FileOutputStream(plotfile);
                    plot_out.write(image_bytes, 0, image_bytes.length);
                    plot_out.close();
                } catch (IOException e) {
                    System.err.println("IOException in writing plot file=\"" + plotfile + "\"");
                }
            }
            byte_stream.close();
        } catch (IOException e) {;}

        // Loads the logo from the classpath root and re-encodes it as PNG. Any failure, including
        // a missing resource, is caught by the outer handler, prints one line and leaves
        // logo_bytes null.
        URL url = WriteXL.class.getResource("/pmi_splash.png");
        byte[] logo_bytes = null;
        bimg = null;
        try {
            Image image = new ImageIcon(url).getImage();
            image = new ImageIcon(image).getImage();
            if (image != null) {
                // Grabbing a single pixel without forcing RGB reports the image's own color model,
                // which is used only to learn whether the image has alpha.
                PixelGrabber pg = new PixelGrabber(image, 0, 0, 1, 1, false);
                try {
                    pg.grabPixels();
                }
                catch (InterruptedException e) {;}
                ColorModel cm = pg.getColorModel();
                boolean hasAlpha = cm.hasAlpha();
                GraphicsEnvironment ge =
                        GraphicsEnvironment.getLocalGraphicsEnvironment();
                // With a display, the image is created compatible with the default screen. A
                // headless environment throws HeadlessException and leaves bimg null; the fallback
                // below then builds an ARGB image when the source has alpha and an RGB image
                // otherwise.
                try {
                    int transparency = Transparency.OPAQUE;
                    if (hasAlpha) {
                        transparency = Transparency.BITMASK;
                    }
                    GraphicsDevice gs = ge.getDefaultScreenDevice();
                    GraphicsConfiguration gc = gs.getDefaultConfiguration();
                    bimg = gc.createCompatibleImage( image.getWidth(null), image.getHeight(null), transparency);
                }
                // exception if no screen
                catch (HeadlessException e) {;}
                if (bimg == null) {
                    int type = BufferedImage.TYPE_INT_RGB;
                    if (hasAlpha) {
                        type = BufferedImage.TYPE_INT_ARGB;
                    }
                    bimg = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
                }
            }
            Graphics g = bimg.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
            byte_stream = new ByteArrayOutputStream();
            ImageIO.write(bimg, "png", byte_stream);
            byte_stream.flush();
            logo_bytes = byte_stream.toByteArray();
            byte_stream.close();
        } catch (Exception e) {
            System.out.println("can't find logo image");
        }

        // addPicture returns an index into the workbook's picture list; the picture is placed on
        // the sheet later through an anchor.
        int pictureId3 = out_wb.addPicture(image_bytes, Workbook.PICTURE_TYPE_PNG);

        // create an recalibration plot of spectra data
        final double PPM_ERROR_THRESH = 500.0;  // above this ppm error, plot all spectra including off-by-x ones
        int  max_ii = 0;
        int recal_cnt = 0;
        int off_by_cnt = 0;
        int fwd_spectra_cnt = 0;
        double max_error = 0;
        double recal_mean = 0;
        double recal_stddev = 0;
        // One pass counts forward spectra and off-by-x spectra. For spectra with off_by_x of 0 it
        // sums the m/z error and its square, and remembers the index of the largest positive
        // error.
        for(int ii =0; ii < spectra.size(); ii++) {
            SpectraRecord spectra_i = spectra.get(ii);
            String str = spectra_i.protein_name.toLowerCase();
            if (!(str.startsWith(">reverse") || str.startsWith(">###rev###") || str.startsWith(">decoy") || str.startsWith(">rand") ||
                    str.startsWith(">shuffle") || str.startsWith("*rev*") || str.startsWith(">>reverse") || str.startsWith(">>###rev###") ||
                    str.startsWith(">>decoy") || str.startsWith(">>rand") || str.startsWith(">>shuffle") || str.startsWith(">*rev*"))) {
                // a forward protein
                ++fwd_spectra_cnt;
            }
            // Off-by-x spectra are counted and kept out of the error statistics. Forward and
            // reverse spectra both enter the statistics.
            if(spectra_i.off_by_x != 0) {
                ++off_by_cnt;
                continue;
            }
            // Charge is observed mass over observed m/z rounded to the nearest integer, and the
            // mass error divided by charge gives an m/z error. Example: observed mass 2001.00 at
            // m/z 1001.00 gives charge (int)(1.999 + 0.5) = 2. With predicted mass 2000.98, the
            // error is 0.02 / 2 = 0.01.
            int charge = (int) (spectra_i.observed_mass/spectra_i.observed_m_z + 0.5);
            double error = (spectra_i.observed_mass - spectra_i.predicted_mass)/charge;
            recal_mean += error;
            recal_stddev += error*error;
            if(error > max_error) {
                max_error = error;
                max_ii = ii;
            }
            ++recal_cnt;
        }
        // The variance is the mean of squares minus the square of the mean, and the square root
        // taken when calling createScatterChart2 gives the standard deviation. Example: errors
        // 0.01 and 0.03 give mean 0.02, mean of squares 0.0005, variance 0.0001 and std-dev 0.01.
        recal_mean /= recal_cnt;
        recal_stddev /= recal_cnt;
        recal_stddev -= (recal_mean*recal_mean);
        // The largest error is converted to ppm of its own m/z. Example: an error of 0.6 at m/z
        // 1000 is 600 ppm, above the 500 threshold, so the plot also shows off-by-x spectra.
        int recal_charge = (int) (spectra.get(max_ii).observed_mass/spectra.get(max_ii).observed_m_z + 0.5);
        double recal_error = (spectra.get(max_ii).observed_mass - spectra.get(max_ii).predicted_mass)/recal_charge;
        double ppm_recal_error = recal_error * 1000000.0 / spectra.get(max_ii).observed_m_z;
        final boolean show_expanded_recal = ppm_recal_error > PPM_ERROR_THRESH;
        XYSeries series21 = new XYSeries("");
        // Every spectrum, forward or reverse, is a candidate here. Off-by-x spectra are plotted
        // only when show_expanded_recal is set.
        for(int ii =0; ii < spectra.size(); ii++) {
            SpectraRecord spectra_i = spectra.get(ii);
            int charge = (int) (spectra_i.observed_mass/spectra_i.observed_m_z + 0.5);
            double error = (spectra_i.observed_mass - spectra_i.predicted_mass)/charge;
            if (show_expanded_recal) series21.add((double) spectra_i.observed_m_z,error);
            else if(spectra_i.off_by_x == 0) series21.add((double) spectra_i.observed_m_z,error);
        }
        XYSeriesCollection error_dataset = new XYSeriesCollection();
        error_dataset.addSeries(series21);
        delta_time = System.currentTimeMillis();
        System.out.print("[x" + (delta_time-start_time) + "]");
        start_time = System.currentTimeMillis();
        // The mean and standard deviation passed here come from spectra with off_by_x of 0 only,
        // even when the plotted points include the others.
        bimg = createScatterChart2(error_dataset, "Precursor Mass Errors", "m/z", "Observed minus Calculated m/z",
                (float) recal_mean,(float) Math.sqrt(recal_stddev), off_by_cnt, fwd_spectra_cnt, 775, 581);
        byte_stream = new ByteArrayOutputStream();
        byte[] image_bytes2 = null;
        try {
            ImageIO.write(bimg, "png", byte_stream);
            byte_stream.flush();
            image_bytes2 = byte_stream.toByteArray();
            int pos = outputFile.lastIndexOf(File.separatorChar);
            if (pos > 0) {
                String plotfile = outputFile.substring(0,pos+1) + "recal_plot.png";
                try {
                    FileOutputStream plot_out = new FileOutputStream(plotfile);
                    plot_out.write(image_bytes2, 0, image_bytes2.length);
                    plot_out.close();
                } catch (IOException e) {
                    System.err.println("IOException in writing plot file=\"" + plotfile + "\"");
                }
            }
            byte_stream.close();
        } catch (IOException e) {;}
        delta_time = System.currentTimeMillis();
        System.out.print("[y" + (delta_time-start_time) + "]");
        start_time = System.currentTimeMillis();
        int pictureId4 = out_wb.addPicture(image_bytes2, Workbook.PICTURE_TYPE_PNG);

        CreationHelper helper = out_wb.getCreationHelper();
        Drawing drawing3 = sheet1.createDrawingPatriarch();

        // Both plots share one drawing on the Summary sheet. The score plot is anchored at column
        // 4, row 7 and the error plot at column 4, row 37; resize() gives each its natural pixel
        // size from that corner.
        ClientAnchor anchor3 = helper.createClientAnchor();
        anchor3.setCol1(4);
        anchor3.setRow1(7);
        Picture pict3 = drawing3.createPicture(anchor3, pictureId3);
        pict3.resize();

        ClientAnchor anchor4 = helper.createClientAnchor();
        anchor4.setCol1(4);
        anchor4.setRow1(37);
        Picture pict4 = drawing3.createPicture(anchor4, pictureId4);
        pict4.resize();

        int logo3 = out_wb.addPicture(logo_bytes, Workbook.PICTURE_TYPE_PNG);
        ClientAnchor anchor3l = helper.createClientAnchor();
        anchor3l.setCol1(13);
        anchor3l.setRow1(0);
        Picture pict3l = drawing3.createPicture(anchor3l, logo3);
        // The logo sits at column 13 of row 0, right of the merged title band, scaled to 41% of
        // its natural size.
        double scale = 0.41;
        pict3l.resize(scale);

        delta_time = System.currentTimeMillis();
        System.out.print("[z" + (delta_time-start_time) + "]");
}

    public static void createSpectraSheet(ArrayList<SpectraRecord> spectra,HashMap<String,Integer> spectra_map,
                                          SXSSFWorkbook out_wb,boolean debug) {
        // Streams one row per spectrum onto a new Spectra sheet, after a header row and in list
        // order; a streamed sheet must be written once, in ascending row order. Fixed columns 0 to
        // 14 come first, and an optional Delta Mod column and, in debug mode only, a Z-score
        // column are inserted at 15. Those insertions push the remaining columns right by advance.
        // Per row, the peptide is rewritten with three-decimal masses, and the charge, the
        // reverse-hit style and numeric-or-text scan fields are worked out.
        long start_time = System.currentTimeMillis();
        Sheet outSheet = out_wb.createSheet("Spectra");
        outSheet.setZoom(85);

        // size the spectra sheet columns
        boolean z_score_present = spectra_map.containsKey("z_score");        // check for context specific optional column data
        boolean delta_mod_present = spectra_map.containsKey("delta_mod");    // check for context specific optional column data
        // advance1 counts only the Delta Mod column and fixes where Z-score goes; advance also
        // counts Z-score in debug mode and offsets every later column. Example: with both columns
        // present and debug on, Delta Mod is 15, Z-score 16, |Log Prob| 17 and Scan Time 23.
        // Without either column, |Log Prob| is 15.
        int advance = (delta_mod_present ? 1 : 0); // check for context specific optional column data
        int advance1 = advance;     // check for context specific optional column data
        if (debug) advance += (z_score_present ? 1 : 0);
        int comment_width = 0;
        int spectra_width = 9;
        int peptide_width = 0;
        int protein_width = 0;
        for(int ii =0; ii < spectra.size(); ii++) {
            SpectraRecord spectra_i = spectra.get(ii);
            int spectra_length = spectra_i.spectrum.length();
            if (spectra_length > spectra_width) spectra_width = spectra_length;
            int comment_length = spectra_i.comment.length();
            if (comment_length > comment_width) comment_width = comment_length;
            int peptide_length = spectra_i.peptide.length();
            if (peptide_length > peptide_width) peptide_width = peptide_length;
            int protein_length = spectra_i.protein_name.length();
            if (protein_length > protein_width) protein_width = protein_length;
        }
        final int DPI_WIDTH = 260;    // approximate pixel width of font at normal zoom
        // Widths are capped at 65280, the largest column width the format allows (255 characters
        // in 1/256 units). Query #:z is at least ten characters wide because spectra_width starts
        // at 9.
        outSheet.setColumnWidth(0,Math.min((spectra_width+1)*DPI_WIDTH,65280));   // Query #:z
        outSheet.setColumnWidth(1,2000);    // Protein Rank
        // Peptide gets three quarters of a character per letter and Protein Name gets half, so
        // these columns stay narrower than their longest text.
        outSheet.setColumnWidth(2,Math.min(peptide_width*DPI_WIDTH*3/4,65280));   // Peptide
        outSheet.setColumnWidth(3,3600);   // Glycans
        outSheet.setColumnWidth(4,3800);   // modifications
        outSheet.setColumnWidth(5,2900);   // Observed (m/z)
        outSheet.setColumnWidth(6,800);    // z
        outSheet.setColumnWidth(7,2900);    // Observed (M+H)
        outSheet.setColumnWidth(8,2900);    // Calc. Mass (M+H)
        outSheet.setColumnWidth(9,1500);    // Off-by-X Error
        outSheet.setColumnWidth(10,2000);   // Mass Error (ppm)
        outSheet.setColumnWidth(15+advance,3100);   // |Log Prob|
        outSheet.setColumnWidth(16+advance,2400);   // # of unique peptides
        outSheet.setColumnWidth(17+advance,Math.min((protein_width*DPI_WIDTH/2),65280)); // Protein Name
        outSheet.setColumnWidth(19+advance,Math.min((comment_width*DPI_WIDTH),65280)); // Comment

        DataFormat format = out_wb.createDataFormat();
        // df3 renders each modification mass in the peptide with exactly three decimals; for
        // example, 57.02146 becomes 57.021.
        DecimalFormat df3 = new DecimalFormat("####0.000");

        // header and cell styles
        CellStyle white_wrap_thin_BB = out_wb.createCellStyle();
        white_wrap_thin_BB.setWrapText(true);
        white_wrap_thin_BB.setBorderBottom(BorderStyle.THIN);
        CellStyle white_wrap_thin_CBB = out_wb.createCellStyle();
        white_wrap_thin_CBB.setWrapText(true);
        white_wrap_thin_CBB.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB.setBorderBottom(BorderStyle.THIN);
        CellStyle white_wrap_thin_CBB_YH = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH.setWrapText(true);
        white_wrap_thin_CBB_YH.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB_YH.setBorderBottom(BorderStyle.THIN);
        white_wrap_thin_CBB_YH.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        white_wrap_thin_CBB_YH.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle white_wrap_thin_CBB_YH2 = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH2.setWrapText(true);
        white_wrap_thin_CBB_YH2.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB_YH2.setBorderBottom(BorderStyle.THIN);
        white_wrap_thin_CBB_YH2.setFillForegroundColor(IndexedColors.LEMON_CHIFFON.getIndex());
        white_wrap_thin_CBB_YH2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle white_left = out_wb.createCellStyle();
        white_left.setAlignment(HorizontalAlignment.LEFT);
        white_left.setVerticalAlignment(VerticalAlignment.CENTER);
        CellStyle white_left_blue = out_wb.createCellStyle();
        white_left_blue.setAlignment(HorizontalAlignment.LEFT);
        white_left_blue.setVerticalAlignment(VerticalAlignment.CENTER);
        Font font_blue = out_wb.createFont();
        font_blue.setColor(IndexedColors.BLUE.getIndex());
        white_left_blue.setFont(font_blue);
        CellStyle white_right = out_wb.createCellStyle();
        white_right.setAlignment(HorizontalAlignment.RIGHT);
        white_right.setVerticalAlignment(VerticalAlignment.CENTER);
        CellStyle white_right1 = out_wb.createCellStyle();
        white_right1.setAlignment(HorizontalAlignment.RIGHT);
        white_right1.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right1.setDataFormat(format.getFormat("0.0"));
        CellStyle white_right2 = out_wb.createCellStyle();
        white_right2.setAlignment(HorizontalAlignment.RIGHT);
        white_right2.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right2.setDataFormat(format.getFormat("0.00"));
        CellStyle white_right3 = out_wb.createCellStyle();
        white_right3.setAlignment(HorizontalAlignment.RIGHT);
        white_right3.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right3.setDataFormat(format.getFormat("0.000"));
        CellStyle white_style = out_wb.createCellStyle();
        white_style.setAlignment(HorizontalAlignment.CENTER);
        white_style.setVerticalAlignment(VerticalAlignment.CENTER);

        long delta_time = System.currentTimeMillis();
        System.out.print("[s" + (delta_time-start_time) + "]");
        start_time = System.currentTimeMillis();
        // The header row is written as row 0 and the data rows start at row 1. Only two header
        // cells carry fills: Protein Rank is yellow and Starting position is lemon chiffon.
        Row outRow = outSheet.createRow(0);
        Cell outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_BB);
        outCell.setCellValue("Query #:z");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB_YH);
        outCell.setCellValue("Protein\nRank");
        outCell = outRow.createCell(2);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Peptide\n< Acme Labs Confidential >");
        outCell = outRow.createCell(3);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Glycans\nNHFAGNa");
        outCell = outRow.createCell(4);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Modification Type(s)");
        outCell = outRow.createCell(5);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Observed\nm/z");
        outCell = outRow.createCell(6);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("z");
        outCell = outRow.createCell(7);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Observed\n(M+H)");
        outCell = outRow.createCell(8);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Calc.\nmass (M+H)");
        outCell = outRow.createCell(9);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Off-by-x\nerror");
        outCell = outRow.createCell(10);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Mass error\n(ppm)");
        outCell = outRow.createCell(11);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB_YH2);
        outCell.setCellValue("Starting\nposition");
        outCell = outRow.createCell(12);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Cleavage");
        outCell = outRow.createCell(13);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Score");
        outCell = outRow.createCell(14);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Delta");
        if (delta_mod_present) {
            outCell = outRow.createCell(15);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_wrap_thin_CBB);
            outCell.setCellValue("Delta\nMod");
        }
        if (debug) {
            if (z_score_present) {
                outCell = outRow.createCell(15 + advance1);
                outCell.setCellType(CellType.STRING);
                outCell.setCellStyle(white_wrap_thin_CBB);
                outCell.setCellValue("Z-score");
            }
        }
        outCell = outRow.createCell(15+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("|Log Prob|");
        outCell = outRow.createCell(16+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("# of unique\npeptides");
        outCell = outRow.createCell(17+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Protein Name");
        outCell = outRow.createCell(18+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Protein\nDB number");
        outCell = outRow.createCell(19+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_BB);
        outCell.setCellValue("Comment");
        outCell = outRow.createCell(20+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_BB);
        outCell.setCellValue("Scan #");
        outCell = outRow.createCell(21+advance);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_BB);
        outCell.setCellValue("Scan Time");

        for(int ii =0; ii < spectra.size(); ii++) {
            SpectraRecord spectra_i = spectra.get(ii);

            // write out the raw data
            outRow = outSheet.createRow(ii + 1);
            outCell = outRow.createCell(0);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left);
            outCell.setCellValue(spectra_i.spectrum);
            outCell = outRow.createCell(1);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(spectra_i.rank);
            outCell = outRow.createCell(2);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left);
            // reformat the modification masses in square and curly brackets within the peptide
            String stx = spectra_i.peptide;
            String combined = "";
            // Rewrites every square-bracketed number in the peptide with df3 and copies all other
            // text unchanged; for example, "K.AC[57.02146]DE" becomes "K.AC[57.021]DE". A bracket
            // body that is not a float throws NumberFormatException out of this method.
            int pos1 = stx.indexOf('[');
            if(pos1 >= 0) {
                while(pos1 >= 0) {
                    combined += stx.substring(0,pos1+1);
                    // A leading '+' or '-' is copied through as is and skipped, so the number
                    // parsed next has no sign. Dropping one character from the remaining text
                    // lines pos1 up with the first digit, signed or not.
                    if (stx.charAt(pos1 + 1) == '+' || stx.charAt(pos1 + 1) == '-') combined += stx.charAt(++pos1);
                    stx = stx.substring(1, stx.length());
                    int pos2 = stx.indexOf(']');
                    String strnd = stx.substring(pos1,pos2);
                    combined += df3.format(Float.parseFloat(strnd));
                    stx = stx.substring(pos2,stx.length());
                    pos1 = stx.indexOf('[');
                }
                combined += stx;
            } else {
                combined = stx;
            }
            stx = combined;
            combined = "";
            // The same pass runs again for curly-brace masses on the already rewritten text; for
            // example, "N{203.0794}" becomes "N{203.079}".
            pos1 = stx.indexOf('{');
            if(pos1 >= 0) {
                while(pos1 >= 0) {
                    combined += stx.substring(0,pos1+1);
                    if (stx.charAt(pos1 + 1) == '+' || stx.charAt(pos1 + 1) == '-') combined += stx.charAt(++pos1);
                    stx = stx.substring(1, stx.length());
                    int pos2 = stx.indexOf('}');
                    String strnd = stx.substring(pos1,pos2);
                    combined += df3.format(Float.parseFloat(strnd));
                    stx = stx.substring(pos2,stx.length());
                    pos1 = stx.indexOf('{');
                }
                combined += stx;
            } else {
                combined = stx;
            }
            outCell.setCellValue(combined);
            outCell = outRow.createCell(3);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left);
            outCell.setCellValue(spectra_i.composition);        // composition field from glycans
            outCell = outRow.createCell(4);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left);
            outCell.setCellValue(spectra_i.modifications);
            outCell = outRow.createCell(5);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right3);
            outCell.setCellValue(spectra_i.observed_m_z);
            // Charge here is predicted mass times 1.02 divided by observed m/z, truncated, so a
            // ratio up to about 2% under a whole number still reaches it. Example: 1.02 × 2000.98
            // / 1001.00 = 2.039, giving 2.
            int charge = (int) (1.02*spectra_i.predicted_mass/spectra_i.observed_m_z);
            outCell = outRow.createCell(6);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(charge);
            outCell = outRow.createCell(7);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right3);
            outCell.setCellValue(spectra_i.observed_mass);
            outCell = outRow.createCell(8);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right3);
            outCell.setCellValue(spectra_i.predicted_mass);
            outCell = outRow.createCell(9);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_style);
            // An off-by-x of 0 leaves the cell empty, so only nonzero values show.
            if(spectra_i.off_by_x != 0) {
                outCell.setCellValue(spectra_i.off_by_x);
            }
            outCell = outRow.createCell(10);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right1);
            outCell.setCellValue(spectra_i.ppm_error);
            outCell = outRow.createCell(11);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(spectra_i.position);
            outCell = outRow.createCell(12);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(spectra_i.cleavage);
            outCell = outRow.createCell(13);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right1);
            outCell.setCellValue(spectra_i.score);
            outCell = outRow.createCell(14);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right1);
            outCell.setCellValue(spectra_i.delta);
            // Header and data both test delta_mod_present, so the column exists even when some
            // records have a null delta_mod; those cells stay empty.
            if (delta_mod_present) {
                outCell = outRow.createCell(15);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right1);
                if(spectra_i.delta_mod != null) {
                    outCell.setCellValue(spectra_i.delta_mod);
                }
            }
            if (debug) {
                if (z_score_present) {
                    outCell = outRow.createCell(15+advance1);
                    outCell.setCellType(CellType.NUMERIC);
                    outCell.setCellStyle(white_right1);
                    if(spectra_i.z_score != null) {
                        outCell.setCellValue(spectra_i.z_score);
                    }
                }
            }
            outCell = outRow.createCell(15+advance);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right2);
            // Log probabilities are at most 0 after validation, so the absolute value shows them
            // as positive magnitudes under the |Log Prob| header.
            outCell.setCellValue(Math.abs(spectra_i.log_prob));
            outCell = outRow.createCell(16+advance);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_style);
            outCell.setCellValue(spectra_i.num_unique);
            outCell = outRow.createCell(17+advance);
            outCell.setCellType(CellType.STRING);
            String str = spectra_i.protein_name.toLowerCase();
            // Reverse hits are styled blue, using the same twelve-prefix test as the Summary
            // sheet.
            if (str.startsWith(">reverse") || str.startsWith(">###rev###") || str.startsWith(">decoy") || str.startsWith(">rand") ||
                    str.startsWith(">shuffle") || str.startsWith("*rev*") || str.startsWith(">>reverse") || str.startsWith(">>###rev###") ||
                    str.startsWith(">>decoy") || str.startsWith(">>rand") || str.startsWith(">>shuffle") || str.startsWith(">*rev*")) {
                outCell.setCellStyle(white_left_blue);
            } else {
                outCell.setCellStyle(white_left);
            }
            outCell.setCellValue(spectra_i.protein_name);
            outCell = outRow.createCell(18+advance);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(spectra_i.protein_number);
            String comment_line;
            // Comments of 254 characters or more are cut to their first 254.
            if(spectra_i.comment.length() >= 254) {
                comment_line = spectra_i.comment.substring(0,254);
            } else {
                comment_line = spectra_i.comment;
            }
            outCell = outRow.createCell(19+advance);
            outCell.setCellType(CellType.STRING);
            outCell.setCellStyle(white_left);
            outCell.setCellValue(comment_line);
            outCell = outRow.createCell(20+advance);
            // Scan fields become numeric cells when isNumeric accepts the whole text. Anything
            // Double.parseDouble rejects, including the empty default, stays text.
            if(isNumeric(spectra_i.scanNumberList)) {
                outCell.setCellType(CellType.NUMERIC);
                double val = Double.valueOf(spectra_i.scanNumberList);
                outCell.setCellValue(val);
            } else {
                outCell.setCellType(CellType.STRING);
                outCell.setCellValue(spectra_i.scanNumberList);
            }
            outCell.setCellStyle(white_left);
            outCell = outRow.createCell(21+advance);
            if(isNumeric(spectra_i.scanTimeList)) {
                outCell.setCellType(CellType.NUMERIC);
                double val = Double.valueOf(spectra_i.scanTimeList);
                outCell.setCellValue(val);
            } else {
                outCell.setCellType(CellType.STRING);
                outCell.setCellValue(spectra_i.scanTimeList);
            }
            outCell.setCellStyle(white_left);
        }
        // Freezes the first two columns and the header row; the scrollable pane starts at column
        // 2, row 1.
        outSheet.createFreezePane(2, 1,2,1);
        delta_time = System.currentTimeMillis();
        System.out.print("[d" + (delta_time-start_time) + "]");
    }

    public static void createProteinSheet(ArrayList<ProteinRecord> proteins,SXSSFWorkbook out_wb) {
        // Writes the Proteins sheet: a header row, then one row per protein in list order. Each
        // row holds rank, description (blue for reverse hits) and, when a log probability exists,
        // the statistics in columns 2 to 11. Column 1's width follows the longest non-null
        // description at half a character per letter, capped at 65280.
        long start_time = System.currentTimeMillis();
        Sheet sheet2 = out_wb.createSheet("Proteins");
        sheet2.setZoom(85);

        // size the protein sheet columns
        int protein_width = 0;
        for(int ii =0; ii < proteins.size(); ii++) {
            ProteinRecord protein_i = proteins.get(ii);
            if(protein_i.description != null) {
                int protein_length = protein_i.description.length();
                if (protein_length > protein_width) protein_width = protein_length;
            }
        }
         final int DPI_WIDTH = 260;    // approximate pixel width of font at normal zoom
        sheet2.setColumnWidth(0,2000);
        sheet2.setColumnWidth(1,Math.min((protein_width*DPI_WIDTH/2),65280));
        sheet2.setColumnWidth(2,2725);
        sheet2.setColumnWidth(3,2725);
        sheet2.setColumnWidth(5,3500);
        sheet2.setColumnWidth(9,2900);

        DataFormat format = out_wb.createDataFormat();

        // header and cell styles
        CellStyle white_wrap_thin_BB = out_wb.createCellStyle();
        white_wrap_thin_BB.setWrapText(true);
        white_wrap_thin_BB.setBorderBottom(BorderStyle.THIN);
        CellStyle white_wrap_thin_CBB = out_wb.createCellStyle();
        white_wrap_thin_CBB.setWrapText(true);
        white_wrap_thin_CBB.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB.setBorderBottom(BorderStyle.THIN);
        CellStyle white_wrap_thin_CBB_YH = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH.setWrapText(true);
        white_wrap_thin_CBB_YH.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB_YH.setBorderBottom(BorderStyle.THIN);
        white_wrap_thin_CBB_YH.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        white_wrap_thin_CBB_YH.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle white_wrap_thin_CBB_YH2 = out_wb.createCellStyle();
        white_wrap_thin_CBB_YH2.setWrapText(true);
        white_wrap_thin_CBB_YH2.setAlignment(HorizontalAlignment.CENTER);
        white_wrap_thin_CBB_YH2.setBorderBottom(BorderStyle.THIN);
        white_wrap_thin_CBB_YH2.setFillForegroundColor(IndexedColors.LEMON_CHIFFON.getIndex());
        white_wrap_thin_CBB_YH2.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CellStyle white_left = out_wb.createCellStyle();
        white_left.setAlignment(HorizontalAlignment.LEFT);
        white_left.setVerticalAlignment(VerticalAlignment.CENTER);
        CellStyle white_left_blue = out_wb.createCellStyle();
        white_left_blue.setAlignment(HorizontalAlignment.LEFT);
        white_left_blue.setVerticalAlignment(VerticalAlignment.CENTER);
        Font font_blue = out_wb.createFont();
        font_blue.setColor(IndexedColors.BLUE.getIndex());
        white_left_blue.setFont(font_blue);
        CellStyle white_right = out_wb.createCellStyle();
        white_right.setAlignment(HorizontalAlignment.RIGHT);
        white_right.setVerticalAlignment(VerticalAlignment.CENTER);
        CellStyle white_right1 = out_wb.createCellStyle();
        white_right1.setAlignment(HorizontalAlignment.RIGHT);
        white_right1.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right1.setDataFormat(format.getFormat("0.0"));
        CellStyle white_right2 = out_wb.createCellStyle();
        white_right2.setAlignment(HorizontalAlignment.RIGHT);
        white_right2.setVerticalAlignment(VerticalAlignment.CENTER);
        white_right2.setDataFormat(format.getFormat("0.00"));
        CellStyle white_style = out_wb.createCellStyle();
        white_style.setAlignment(HorizontalAlignment.CENTER);
        white_style.setVerticalAlignment(VerticalAlignment.CENTER);

        long delta_time = System.currentTimeMillis();
        System.out.print("[s" + (delta_time-start_time) + "]");
        start_time = System.currentTimeMillis();

        Row outRow = sheet2.createRow(0);
        Cell outCell = outRow.createCell(0);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB_YH);
        outCell.setCellValue("Protein\nRank");
        outCell = outRow.createCell(1);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Description");
        outCell = outRow.createCell(2);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB_YH2);
        outCell.setCellValue("|Log Prob|");
        outCell = outRow.createCell(3);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Best\n|Log Prob|");
        outCell = outRow.createCell(4);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Best\nscore");
        outCell = outRow.createCell(5);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Total\nIntensity");
        outCell = outRow.createCell(6);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("# of\nspectra");
        outCell = outRow.createCell(7);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("# of\nunique peptides");
        outCell = outRow.createCell(8);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("# of mod\npeptides");
        outCell = outRow.createCell(9);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Coverage\n%");
        outCell = outRow.createCell(10);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("# AA's in\nprotein");
        outCell = outRow.createCell(11);
        outCell.setCellType(CellType.STRING);
        outCell.setCellStyle(white_wrap_thin_CBB);
        outCell.setCellValue("Protein\nDB number");

        for(int ii =0; ii < proteins.size(); ii++) {
            ProteinRecord protein_i = proteins.get(ii);
            outRow = sheet2.createRow(ii + 1);
            outCell = outRow.createCell(0);
            outCell.setCellType(CellType.NUMERIC);
            outCell.setCellStyle(white_right);
            outCell.setCellValue(protein_i.rank);
            outCell = outRow.createCell(1);
            outCell.setCellType(CellType.STRING);
            String str = protein_i.description.toLowerCase();
            if (str.startsWith(">reverse") || str.startsWith(">###rev###") || str.startsWith(">decoy") || str.startsWith(">rand") ||
                    str.startsWith(">shuffle") || str.startsWith("*rev*") || str.startsWith(">>reverse") || str.startsWith(">>###rev###") ||
                    str.startsWith(">>decoy") || str.startsWith(">>rand") || str.startsWith(">>shuffle") || str.startsWith(">*rev*")) {
                outCell.setCellStyle(white_left_blue);
            } else {
                outCell.setCellStyle(white_left);
            }
            outCell.setCellValue(protein_i.description);
            // Proteins without a log probability get only rank, description and an empty text cell
            // in column 2, so their statistics columns stay blank.
            if (protein_i.logProbability != null) {
                outCell = outRow.createCell(2);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right2);
                outCell.setCellValue(Math.abs(protein_i.logProbability));
                outCell = outRow.createCell(3);
                outCell.setCellType(CellType.STRING);
                outCell.setCellStyle(white_right2);
                outCell.setCellValue(Math.abs(protein_i.bestLogProbability));
                outCell = outRow.createCell(4);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right2);
                outCell.setCellValue(protein_i.bestScore);
                outCell = outRow.createCell(5);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right1);
                outCell.setCellValue(protein_i.numToIntensity);
                outCell = outRow.createCell(6);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right);
                outCell.setCellValue(protein_i.numSpectra);
                outCell = outRow.createCell(7);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right);
                outCell.setCellValue(protein_i.numUnique);
                outCell = outRow.createCell(8);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right);
                outCell.setCellValue(protein_i.numModifiers);
                outCell = outRow.createCell(9);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right2);
                outCell.setCellValue(protein_i.coverage);
                outCell = outRow.createCell(10);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right);
                outCell.setCellValue(protein_i.numAminoAcids);
                outCell = outRow.createCell(11);
                outCell.setCellType(CellType.NUMERIC);
                outCell.setCellStyle(white_right);
                outCell.setCellValue(protein_i.protein_number);
            } else {
                outCell = outRow.createCell(2);
                outCell.setCellType(CellType.STRING);
                outCell.setCellStyle(white_left);
                outCell.setCellValue("");
            }
        }

        // Freezes the rank column and the header row.
        sheet2.createFreezePane(1, 1, 1, 1);
        delta_time = System.currentTimeMillis();
        System.out.print("[d" + (delta_time-start_time) + "]");
    }

    public static boolean isNumeric(String str)
    {
        try
        {
            // Returns true exactly when Double.parseDouble accepts the text, which includes
            // surrounding whitespace, exponents, "NaN" and "Infinity". An empty string returns
            // false, and null throws NullPointerException, which is not caught here.
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    // create the underlying workbook, add the Summary, Spectra, & Proteins worksheets to it
    public static int createExcelSpreadsheet(ArrayList<SpectraRecord> spectra,ArrayList<ProteinRecord> proteins,HashMap<String,Integer> spectra_map,
                                             HashMap<String,Integer> protein_map,ArrayList<ArrayList<String>> rules, String spectra_file,
                                             String protein_file, String rule_file, float fdr,long run_time_millisec,int number_of_cores,
                                             String outputFile,boolean debug) {
        // Returns 0 on success, -1 when an existing output file can't be removed, and -2 when
        // writing fails; main passes any negative result to System.exit. Memory figures print free
        // and total memory in units of 1,024,000 bytes.
        int mbyte = 1024000;
        System.out.print("creating output spreadsheet file..." + "[" + Runtime.getRuntime().freeMemory()/mbyte + "/" + Runtime.getRuntime().totalMemory()/mbyte+ "]");

        // delete any existing output file
        try {
            // An existing output file is deleted first, so a failure here stops before any work on
            // the workbook begins.
            File out_file = new File(outputFile);
            if (out_file.exists()) {
                if(!out_file.canWrite()) {
                    System.err.println("no write permission to delete output file=\"" + outputFile + "\", is it open in Excel?");
                    return  -1;
                }
                else if(!out_file.delete()) {
                    System.err.println("can't delete existing output file=\"" + outputFile + "\", is it open in Excel?");
                    return  -1;
                }
            }
        } catch (SecurityException e) {
            System.err.println("no access permission in writing output file=\"" + outputFile + "\", is it open in Excel?");
            return -1;
        } catch (Exception e) {
            System.out.println("Exception in writing output file = \"" + outputFile + "\", is it open in Excel?");
            return -1;
        }

        // create the summary worksheet
        SXSSFWorkbook out_wb = new SXSSFWorkbook();
        // SXSSFWorkbook keeps only a window of recent rows in memory for each streamed sheet and
        // flushes older rows to temporary files. The Summary sheet is made directly on the
        // underlying XSSFWorkbook and stays in memory.
        createSummarySheet(spectra,proteins,rules,spectra_file,protein_file,rule_file,fdr, run_time_millisec,number_of_cores,outputFile, out_wb);
        System.out.print("[" + Runtime.getRuntime().freeMemory()/mbyte + "]");

        // create the spectra worksheet
        createSpectraSheet(spectra,spectra_map,out_wb,debug);
        System.out.print("[" + Runtime.getRuntime().freeMemory()/mbyte + "]");

        // create the proteins worksheet
        createProteinSheet(proteins,out_wb);

        // finally write out the underlying workbook object to the output file
        System.out.print("[" + Runtime.getRuntime().freeMemory()/mbyte + "]...");
        try {
            FileOutputStream fout = new FileOutputStream(outputFile);
            out_wb.write(fout);
            // dispose removes the temporary files behind the streamed sheets, so it must come
            // after write.
            out_wb.dispose();
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            System.err.println("can't create output file=\"" + outputFile + "\", is it open in Excel?");
            return -2;
        }catch (SecurityException e) {
            System.err.println("no access permission writing output file=\"" + outputFile + "\", is it open in Excel?");
            return -2;
        } catch (Exception e) {
            System.out.println("Exception in writing output file=\"" + outputFile + "\", is it open in Excel?");
            return -2;
        }
        System.out.println("done writing excel spreadsheet");
        return 0;
    }

    // create text watermark
    public static BufferedImage createWatermark(String text, int height, float transparency) {
        // Renders text in bold Arial at the given pixel height, tilted 15 degrees, in red with
        // alpha equal to transparency, which Color requires to lie between 0 and 1. The result is
        // an ARGB image just large enough for the rotated text.
        java.awt.Font font = new java.awt.Font("Arial", java.awt.Font.BOLD, height);
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Rectangle2D bounds = font.getStringBounds(text, frc);
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        float angle = .2616667f; // 15 degrees in radians
        // The image is the bounding box of the rotated text box, with width w cos a + h sin a and
        // height w sin a + h cos a, each rounded. Example: w 200 and h 40 give 193.2 + 10.4,
        // rounded to 204, by 51.8 + 38.6, rounded to 90.
        int ww = (int) (w * Math.cos(angle) + h * Math.sin(angle) + 0.5);
        int hh = (int) (w * Math.sin(angle) + h * Math.cos(angle) + 0.5);
        BufferedImage image = new BufferedImage(ww, hh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2D = image.createGraphics();
        // Color(1,1,1,1) takes 0–255 integers, so the background fill has alpha 1 of 255 and is
        // nearly transparent.
        Color white = new Color(1, 1, 1, 1);
        Color red = new Color(1.0f, 0.0f, 0.0f, transparency);
        g2D.setColor(white);
        g2D.fillRect(0, 0, ww, hh);
        g2D.setColor(red);
        g2D.setFont(font); //set font
        AffineTransform xform = g2D.getTransform();
        // Moving the origin down to hh - height and rotating by -angle tilts the baseline upward
        // to the right. Drawing at -bounds.getY() puts the top of the text at the rotated origin,
        // and the saved transform is restored before disposing.
        g2D.translate(0, hh - height);
        g2D.rotate(-angle);
        g2D.drawString(text, (float) bounds.getX(), (float) -bounds.getY());
        g2D.setTransform(xform);     // restore transform
        g2D.dispose();  // clean up
        return image;
    }

    // get only files ending in *.spectra.txt with this file filter
    public static class TextFilter extends FileFilter {
        @Override
        public boolean accept(File f) {
            // Directories always pass so the dialog can navigate into them. A file passes only
            // when its name is longer than 12 characters and ends with ".spectra.txt" in any
            // letter case, so a file named exactly ".spectra.txt" is hidden.
            if (f.isDirectory()) return true;
            String name = f.getName();
            if (name.length() > 12) {
                String ending = name.substring(name.length() - 12, name.length());
                if (ending.compareToIgnoreCase(".spectra.txt") == 0) return true;
            }
            return false;
        }

        @Override
        public String getDescription() {return "spectra.txt file";}
    }

    static public String sortModifications(ArrayList<String> mods) {

        // Builds one display string from entries such as "C[57]" or ".[42]" made by
        // setPeptideModification, and changes mods in place by removing leading N-terminal entries
        // and then sorting. The remaining entries are sorted, given an explicit '+' when unsigned,
        // and grouped: repeats become "*count", different masses on one residue share its letter,
        // and residues are separated by ", ". Example: [".[42]","M[16]","C[57]","M[16]"] gives
        // ".[42], C[+57], M[+16]*2".
        String sorted_mods = "";

        boolean first = true;

        // move past any N-terminal modifications at start of modifications list
        int ii = 0;
        // N-terminal entries are expected only at the front of the list. The first is kept whole
        // and each later one contributes only its bracket part, so ".[42]" and ".[16]" join as
        // ".[42][16]".
        for(; ii < mods.size(); ii++) {
            String mod = mods.get(ii);
            if (mod.charAt(0) != '.') { // N-terminal mods are expected at the start of the modifications
                break;
            } else {
                if (first) {
                    sorted_mods = mod;
                    first = false;
                } else {
                    sorted_mods += mod.substring(1,mod.length());
                }
            }
        }
        // An empty list returns "", and a list of only N-terminal entries returns here. Otherwise
        // the leading entries are removed from the caller's list, so the sort sees only residue
        // modifications.
        if (ii == mods.size()) return sorted_mods;  // only N-terminal modifications
        else for(int jj = 0; jj < ii; jj++) mods.remove(0);  // remove leading N-terminal mods, if present

        Collections.sort(mods,new WriteXL.ModificationComparator());    //sort the modifications

        //pick out individual modifications and print all multiple occurrences with format: A*nnn
        char ch = mods.get(0).charAt(0);
        if (ch == 'E') ii += 0;    // set breakpoint
        // ch tracks the residue of the current group and prev the last entry written. cnt counts
        // consecutive equal entries and is appended as "*cnt" once a different entry or residue
        // follows, or after the loop.
        String prev = "";
        boolean b_start = true;
        boolean counter = true;

        // collapse repeated modifications of the same residue
        int cnt = 0;
        boolean start = true;
        for(int kk = 0; kk < mods.size(); kk++) {
            String mod = mods.get(kk);
            counter = true; // start of loop counter
            // Unsigned masses get an explicit '+' after the bracket, so "C[57]" becomes "C[+57]";
            // the test relies on the entry's third character being the first character of the
            // mass.
            if (mod.charAt(2) != '+' && mod.charAt(2) != '-') mod = mod.substring(0, 2) + "+" + mod.substring(2, mod.length());
            char cc = mod.charAt(0);
            // The first entry of the first residue opens the output, with a ", " before it only
            // when N-terminal text already precedes it.
            if(start && (ch == cc)) {
                if(!first) sorted_mods += ", "; // comma only if modifications preceed it
                sorted_mods += mod;
                prev = mod;
                cnt = 0;
                start = false;
            }
            if (cc == ch) {
                b_start = true;
                if (mod.compareTo(prev) == 0) {
                    ++cnt;
                } else if (cnt > 1) {
                    sorted_mods += "*" + cnt;
                    counter = false;
                    sorted_mods += mod.substring(1,mod.length());
                    prev = mod;
                    cnt = 1;
                    start = false;
                } else {
                    sorted_mods += mod.substring(1,mod.length());
                    prev = mod;
                    cnt = 1;
                }
            } else {
                // A new residue writes out the previous group's count and starts a new ",
                // "-separated entry that includes its residue letter.
                if (cnt > 1) {
                    sorted_mods += "*" + cnt;
                    counter = false;
                }
                if (b_start) {
                    sorted_mods += ", " + mod;
                    b_start = false;
                    cnt = 1;
                } else if (ch == cc) {
                    sorted_mods += mod.substring(1,mod.length());
                    first = false;
                } else {
                    sorted_mods += ", " + mod;
                    b_start = false;
                    cnt = 1;
                }
                prev = mod;
                ch = cc;
            }
        }
        // counter is false only when the last iteration already appended a count, which stops the
        // count from being appended twice.
        if(counter && cnt > 1) {
            sorted_mods += "*" + cnt;
        }
        return sorted_mods;
    }

    static public void setPeptideModification(ArrayList<SpectraRecord> spectra_data) {
        // For each record, strips the peptide down to its residue letters and collects one entry
        // per bracketed mass, then stores sequence, the modification text and mods_count. An entry
        // is the preceding residue, or '.' before the first residue, followed by the mass rounded
        // to an integer in its original bracket kind. Example: "K.AC[57.021]DE.F" gives sequence
        // "ACDE", one entry "C[57]" and modifications "C[+57]".
        for(int ii = 0; ii < spectra_data.size(); ii++) {

            // clean up the peptide and remove all of its modifications
            SpectraRecord spectra_i = spectra_data.get(ii);
            String peptide = spectra_i.peptide;
            String sequence = "";
            ArrayList<String> mods = new ArrayList<>();
            int pos = 0;
            String mod = "";
            char ch;
            // Everything before the first '.' is skipped. A peptide with no '.' runs off the end
            // and throws StringIndexOutOfBoundsException.
            for(; peptide.charAt(pos) != '.'; pos++);
            boolean first = true;
            boolean n_term = true; // true at beginning of a peptide
            boolean c_term = false; // always false for first residue
            char aa = '.';  // start of peptide
            // The loop header resets first on every step, so each bracket group becomes its own
            // entry prefixed with the residue, even when several follow one residue.
            for(int pp = pos+1; pp < peptide.length(); pp++,first=true) {
                ch = peptide.charAt(pp);
                String str = "";
                // The inner loop moves pp to the closing bracket, so the outer increment resumes
                // just after it. An unclosed bracket throws StringIndexOutOfBoundsException.
                if (ch == '[') {
                    char cc;
                    while((cc = peptide.charAt(++pp)) != ']') str += cc;
                    if (first) {
                        mod += aa;
                        first = false;
                    }
                    int val;
                    try {
                        double dbl = Double.parseDouble(str);
                        // Masses round half away from zero: 57.5 gives 58 and -17.5 gives -18,
                        // while -17.03 gives (int)(-17.53) = -17. Text that is not a number is
                        // recorded as 0.
                        if (dbl > 0.0) {
                            val = (int) (Double.parseDouble(str) + 0.5);
                        } else {
                            val = (int) (Double.parseDouble(str) - 0.5); // rounding for negative values
                        }
                        mod += "[" + val + "]";
                    } catch (NumberFormatException e) {
                        mod += "[0]";
                    }
                } else if (ch == '{') {
                    char cc;
                    while ((cc = peptide.charAt(++pp)) != '}') str += cc;
                    if (first) {
                        mod += aa;
                        first = false;
                    }
                    int val;
                    try {
                        double dbl = Double.parseDouble(str);
                        if (dbl > 0.0) {
                            val = (int) (Double.parseDouble(str) + 0.5);
                        } else {
                            val = (int) (Double.parseDouble(str) - 0.5); // rounding for negative values
                        }
                        mod += "{" + val + "}";
                    } catch (NumberFormatException e) {
                        mod += "{0}";
                    }
                } else {
                    first = true;
                    // A residue is added to sequence only when the next character arrives. The
                    // last residue before the second '.' is therefore added when that '.' is read,
                    // and nothing after it is added.
                    if(!c_term && aa != '.') sequence += aa; // add the previous amino acid & dont add last *.
                    aa = ch;
                    if(!n_term) {
                        // A '.' after the first residue marks the end of the peptide. aa becomes
                        // ';', so a modification written after that point is tagged ';'.
                        if (aa == '.') {
                            c_term = true;
                            aa = ';';     // trailing * in "???*."
                        }
                    } else {
                        n_term = false;
                    }
                }
                if(mod.length() > 0) {
                    mods.add(mod);
                    mod = "";
                }
                ii += 0;
            }
            // No entries give an empty string. One entry skips sortModifications and only gets the
            // explicit '+', while two or more go through sortModifications.
            if(mods.size() == 0) {
                spectra_i.modifications = "";
            } else if(mods.size() == 1) {
                // single modification case, just fix the spacing to the plus sign and write it out
                String mod1 = mods.get(0);
                if (mod1.charAt(2) != '+' && mod1.charAt(2) != '-') mod1 = mod1.substring(0, 2) + "+" + mod1.substring(2, mod1.length());
                spectra_i.modifications = mod1;
                if(mod1.length() > 8) ii += 0;
            } else {
                spectra_i.modifications = sortModifications(mods);
                ii += 0;
            }
            spectra_i.sequence = sequence;
            // mods is read after sortModifications, which removes leading N-terminal entries from
            // it when other entries follow. In that case the count covers only the residue
            // entries.
            spectra_i.mods_count = mods.size();
            if (ii >= 29) ii += 0;
        }
    }

    // get any layer of nested directories, get files in *.spectra.txt format
    static public void getSpectraFiles(File dir, ArrayList<String> list) {
        // Walks dir recursively and appends, in listing order, the path of every file whose path
        // ends in ".spectra.txt" in any letter case. An exception in one directory, such as a null
        // listing for an unreadable one, is printed and ends only that branch of the walk.
        try {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    getSpectraFiles(new File(dir, children[i]), list);
                }
                return;
            } else {
                String entry = dir.getPath();
                if (entry.length() > 12) {
                    String str = entry.substring(entry.length() - 12, entry.length());
                    if (str.compareToIgnoreCase(".spectra.txt") == 0) list.add(entry);
                }
            }
        } catch (Exception e) {
            list = null;
            System.out.println("Exception in get files " + e.getMessage());
        }
    }

    //get the spectra column headers
    private static HashMap<String,Integer> getSpectraHeaders(ArrayList<ArrayList<String>> spectra,
                                                             ArrayList<WriteXL.Validator> validators,
                                                             HashMap<Integer,Integer> column_to_spectra_name)
    {
        // Maps each header of the raw spectra header row, in column order, to three things: a
        // field name in the returned map, a Validator appended to validators, and a slot code from
        // 0 to 21 in column_to_spectra_name. The branches test substrings of the lowercased header
        // in a fixed order and the first match wins, so specific names are tested before the
        // general names they contain.
        validators.clear();         // the collection of validator classes for this validator collection
        column_to_spectra_name.clear();   // the integer code for a validator (from spectra_map)

        // get the num corresponding to the spectra map headers
        HashMap<String,Integer> spectra_map = new HashMap<>();
        Validator validator;
        // Row 0 must be the header row; main removes it only after this call.
        ArrayList<String> spectra_headers = spectra.get(0);
        for(int ii = 0; ii < spectra_headers.size(); ii++) {
            String header_i = spectra_headers.get(ii);
            if (header_i.toLowerCase().indexOf("spectrum") >= 0) {
                spectra_map.put("spectrum",ii);
                validator = new WriteXL.Validator(new String[]{});
                validators.add(validator);
                column_to_spectra_name.put(ii,0);
            }
            else if (header_i.toLowerCase().indexOf("comment") >= 0) {
                spectra_map.put("comment",ii);
                validator = new WriteXL.Validator(new String[]{});
                validators.add(validator);
                column_to_spectra_name.put(ii,1);
            }
            else if (header_i.toLowerCase().indexOf("peptide") >= 0) {
                spectra_map.put("peptide",ii);
                validator = new WriteXL.Validator(WriteXL.SpectraConstants.PEPTIDE_PREFIX);
                validators.add(validator);
                column_to_spectra_name.put(ii,2);
            }
            else if (header_i.toLowerCase().indexOf("mass") >= 0) {
                spectra_map.put("predicted_mass",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,3);
            }
            else if (header_i.toLowerCase().indexOf("observed") >= 0) {
                spectra_map.put("observed",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,4);
            }
            else if (header_i.toLowerCase().indexOf("one-off") >= 0) {
                spectra_map.put("one-off",ii);
                validator = new WriteXL.Validator(Integer.MIN_VALUE, Integer.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,5);
            }
            else if (header_i.toLowerCase().indexOf("err") >= 0) {
                spectra_map.put("error",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,6);
            }
            else if (header_i.toLowerCase().indexOf("obs m/z") >= 0) {
                spectra_map.put("observed_m/z",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,7);
            }
            else if (header_i.toLowerCase().indexOf("prot#") >= 0) {
                spectra_map.put("protein_number",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,8);
            }
            else if (header_i.toLowerCase().indexOf("rank") >= 0) {
                spectra_map.put("rank",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,9);
            }
            else if (header_i.toLowerCase().indexOf("numuniq") >= 0) {
                spectra_map.put("unique",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,10);
            }
            else if (header_i.toLowerCase().indexOf("protein name") >= 0) {
                spectra_map.put("protein_name",ii);
                validator = new WriteXL.Validator(WriteXL.SpectraConstants.PROTEIN_PREFIX);
                validators.add(validator);
                column_to_spectra_name.put(ii,11);
            }
            else if (header_i.equalsIgnoreCase("position")) {
                spectra_map.put("position",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,12);
            }
            else if (header_i.toLowerCase().indexOf("cleavage") >= 0) {
                spectra_map.put("cleavage",ii);
                validator = new WriteXL.Validator(WriteXL.SpectraConstants.CLEAVAGE_VALUES);
                validators.add(validator);
                column_to_spectra_name.put(ii,13);
            }
            else if (header_i.toLowerCase().indexOf("z-score") >= 0) {
                spectra_map.put("z_score",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,17);
            }
            else if (header_i.toLowerCase().indexOf("score") >= 0) {
                spectra_map.put("score",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,14);
            }
            else if (header_i.toLowerCase().indexOf("deltamod") >= 0) {
                spectra_map.put("delta_mod",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,18);
            }
            else if (header_i.toLowerCase().indexOf("delta") >= 0) {
                spectra_map.put("delta",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_spectra_name.put(ii,15);
            }
            else if (header_i.toLowerCase().indexOf("logprob") >= 0) {
                spectra_map.put("logprob",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,0.0);
                validators.add(validator);
                column_to_spectra_name.put(ii,16);
            }
            else if (header_i.equalsIgnoreCase("composition")) {
                spectra_map.put("composition", ii);
                validator = new WriteXL.Validator(new String[]{});
                validators.add(validator);
                column_to_spectra_name.put(ii, 19);
            }
            else if (header_i.toLowerCase().equalsIgnoreCase("scannumberlist")) {
                spectra_map.put("scannumberlist", ii);
                validator = new WriteXL.Validator(new String[]{});
                validators.add(validator);
                column_to_spectra_name.put(ii, 20);
            }
            else if (header_i.toLowerCase().equalsIgnoreCase("scantimelist")) {
                spectra_map.put("scantimelist", ii);
                validator = new WriteXL.Validator(new String[]{});
                validators.add(validator);
                column_to_spectra_name.put(ii, 21);
            }
            else
            {
                System.err.println("unrecognized spectra header = \"" + header_i + "\" -- ignored");
            }
        }
        return spectra_map;
    }

    //get the protein column headers
    private static HashMap<String,Integer> getProteinHeaders(ArrayList<ArrayList<String>> proteins,
                                                    ArrayList<WriteXL.Validator> validators,HashMap<Integer,Integer> column_to_protein_name)
    {
        // Protein counterpart of getSpectraHeaders: the first substring match wins, slots run 0 to
        // 11, and each recognized column gets one validator. "rank" is tested first and "protein"
        // second, so a header containing either word is taken for those fields even if it also
        // contains "description". A header with both "best" and "logprob" is tested before plain
        // "logprob".
        validators.clear();         // the collection of validator classes for this validator collection
        column_to_protein_name.clear();   // the integer code for a validator (from protein_map)

        // get the num corresponding to the protein map headers
        HashMap<String,Integer> protein_map = new HashMap<>();
        Validator validator;
        ArrayList<String> protein_headers = proteins.get(0);
        for(int ii = 0; ii < protein_headers.size(); ii++) {
            String header_i = protein_headers.get(ii);

            // first make sure this column header is a recognized "header"
            if (header_i.toLowerCase().indexOf("rank") >= 0) {
                protein_map.put("rank",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,0);
            }
            else if (header_i.toLowerCase().indexOf("protein") >= 0) {
                protein_map.put("protein",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,1);
            }
            else if (header_i.toLowerCase().indexOf("description") >= 0) {
                protein_map.put("description",ii);
                validator = new WriteXL.Validator(ProteinConstants.PROTEIN_PREFIX);
                validators.add(validator);
                column_to_protein_name.put(ii,2);
            }
            else if (header_i.toLowerCase().indexOf("best") >= 0 && header_i.toLowerCase().indexOf("logprob") >= 0) {
                protein_map.put("best_logprob",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,0.0);
                validators.add(validator);
                column_to_protein_name.put(ii,3);
            }
            else if (header_i.toLowerCase().indexOf("logprob") >= 0) {
                protein_map.put("logprob",ii);
                validator = new WriteXL.Validator(Double.NEGATIVE_INFINITY,0.0);
                validators.add(validator);
                column_to_protein_name.put(ii,4);
            }
            else if (header_i.toLowerCase().indexOf("best") >= 0 && header_i.toLowerCase().indexOf("score") >= 0) {
                protein_map.put("best_score",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,5);
            }
            else if (header_i.toLowerCase().indexOf("intensity") >= 0) {
                protein_map.put("intensity",ii);
                validator = new WriteXL.Validator(0.0,Double.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,6);
            }
            else if (header_i.toLowerCase().indexOf("spectra") >= 0) {
                protein_map.put("spectra",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,7);
            }
            else if (header_i.toLowerCase().indexOf("uniq") >= 0) {
                protein_map.put("unique",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,8);
            }
            else if (header_i.toLowerCase().indexOf("mods") >= 0) {
                protein_map.put("mods",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,9);
            }
            else if (header_i.toLowerCase().indexOf("coverage") >= 0) {
                protein_map.put("coverage",ii);
                validator = new WriteXL.Validator(ProteinConstants.COVERAGE_MIN,ProteinConstants.COVERAGE_MAX);
                validators.add(validator);
                column_to_protein_name.put(ii,10);
            }
            else if (header_i.toLowerCase().indexOf("aas") >= 0) {
                protein_map.put("AAs",ii);
                validator = new WriteXL.Validator(0,Integer.MAX_VALUE);
                validators.add(validator);
                column_to_protein_name.put(ii,11);
            }
            else
            {
                System.err.println("unrecognized protein header = \"" + header_i + "\" -- ignored");
            }
        }
        return protein_map;
    }


    public static void main(String[] argv) throws Exception {
        // Arguments by position: 0 is the input .spectra.txt file or directory, 1 the output path,
        // 2 "-d..." for debug, 3 the run time in ms and 4 the cores used. Arguments 5 to 7 are
        // names shown on the Summary sheet for the spectra, database and rule files; 7 also
        // replaces rules.txt when that file exists. With no arguments, a file dialog picks one
        // input file.
        boolean debug = false;
        int number_of_cores = -1;
        long run_time_millisec = -1; // unspecified status
        ArrayList<String> files = new ArrayList<>();
        ArrayList<ArrayList<String>> spectra = new ArrayList<>(); // raw text from the file
        ArrayList<ArrayList<String>> proteins = new ArrayList<>(); // raw text from the file
        ArrayList<ArrayList<String>> rules = new ArrayList<>();
        String outfile = null;
        String msfile = null;
        String dbfile = null;
        String rulefile = null;

        // check for -h help or -help command line option
        if (argv.length > 0)
        {
            String arg0 = argv[0];
            // An empty first argument, one starting with '-', or more than eight arguments prints
            // usage, so -h and -help work only as the first argument.
            boolean print_usage = (arg0.length() > 0 ? arg0.charAt(0) == '-' : true);
            if(argv.length > 8 || print_usage)
            {
                System.out.println("usage: writeXL <options> <filename>");
                System.out.println("   <options> -h or -help");
                System.out.println("   <filename> a .spectra.txt file to convert");
                System.out.println("         or a directory to batch convert all spectra files");
                System.out.println("         or open a file dialog if no <filename> argument is given");
                return;
            }

            // output file name
            if (argv.length > 1 && argv[1] != null && argv[1].length() > 0) {
                outfile = argv[1].trim();
            }

            // debug flag
            if (argv.length > 2 && argv[2] != null) {
                String sti = argv[2].toLowerCase();
                if (sti.length() > 0 && sti.startsWith("-d")) debug = true;
            }

            // runtime
            if (argv.length > 3 && argv[3] != null && argv[3].length() > 0) {
                try {
                    // A run time or core count that doesn't parse is ignored and keeps -1.
                    // createSummarySheet then leaves the run time blank and omits the core count.
                    run_time_millisec = Long.parseLong(argv[3].trim());
                } catch (NumberFormatException e) {;}
            }

            // cores used
            if (argv.length > 4 && argv[4] != null && argv[4].length() > 0) {
                try {
                    number_of_cores = Integer.parseInt(argv[4].trim());
                } catch (NumberFormatException e) {;}
            }

            // spectra file
            if (argv.length > 5 && argv[5] != null && argv[5].length() > 0) {
                msfile = argv[5].trim();
            }

            // db_file
            if (argv.length > 6 && argv[6] != null && argv[6].length() > 0) {
                dbfile = argv[6].trim();
            }

            // rule_file
            if (argv.length > 7 && argv[7] != null && argv[7].length() > 0) {
                rulefile = argv[7].trim();
            }

            System.out.println("writeXL in=\"" + arg0 + "\"");
            System.out.println("       out=" + (outfile == null ? "null" : "\"" + outfile + "\""));
            System.out.println("   runtime=" + (run_time_millisec >= 0 ? run_time_millisec : "ubspecified ") + ", cores_used=" +
                               (number_of_cores > 0 ? number_of_cores : "ubspecified "));
            System.out.println("   spectra=" + (msfile == null ? "null" : "\"" + msfile + "\""));
            System.out.println("    dbfile=" + (dbfile == null ? "null" : "\"" + dbfile + "\""));
            System.out.println(" rule_file=" + (rulefile == null ? "null" : "\"" + rulefile+ "\""));

            // A directory is searched recursively, matching ".spectra.txt" in any letter case. A
            // single file must end with ".spectra.txt" exactly, since endsWith is case-sensitive.
            File arg_file = new File(arg0);
            if (arg_file.isDirectory()) {
                if(!arg_file.exists()) {
                    System.err.println("Given <directory>=\"" + arg0 + "\" does not exist -- giving up");
                    System.exit(-3);
                }
                System.out.println("Given <filename>=\"" + arg0 + "\" is a directory -- proceeding to batch process all spectra files");
                getSpectraFiles(arg_file, files);
                System.out.println("Found a total of " + files.size() + " spectra files:");
            } else if(arg_file.isFile()) {
                if(!arg_file.exists()) {
                    System.out.println("Given <filename>=\"" + arg0 + "\" does not exist -- giving up");
                    System.exit(-4);
                }
                if(!arg0.endsWith(".spectra.txt")) {
                    System.out.println("Given <filename>=\"" + arg0 + "\" is not a .spectra.txt file -- exiting");
                    System.exit(-5);
                }
                System.out.println("Given <filename>=\"" + arg0 + "\" is a file -- proceeding to process file");
                files.add(arg0);
            } else {
                System.out.println("Given <filename>=\"" + arg0 + "\" is not a valid file or directory -- exiting");
                return;
            }
        }
        else    // file dialog to select an input .spectra.txt file
        {
            String open_dir = ".";      //get open path to start dialog

            // can't make a JFileChooser work without a containing frame, so hack around is a temporary frame
            JFrame frame = new JFrame();
            // Only directories and .spectra.txt files are offered, through TextFilter. A cancelled
            // dialog leaves the selection null and ends the program.
            JFileChooser fc = new JFileChooser(new File(open_dir));

            fc.setAcceptAllFileFilterUsed(false);
            fc.addChoosableFileFilter(new TextFilter());
            fc.showOpenDialog(frame);

            //the actual open dialog call
            File txt_file = fc.getSelectedFile();
            fc = null;
            frame.dispose();
            if (txt_file == null) {
                System.out.println("Open dialog cancelled, no file selected -- exiting");
                return;     // cancelled
            }
            files.add(txt_file.getAbsolutePath());
        }

        // Inputs are processed one after another. Any failure returns from main and abandons the
        // remaining files, while a negative result from createExcelSpreadsheet exits the JVM with
        // that code.
        for(String txt_filename: files) {
            File txt_file = new File(txt_filename);
            String txt_dir = (txt_file.getParent() != null ? txt_file.getParent() : ".");
            String txt_name = txt_file.getName();
            String txt_full_name = txt_name;
            // The base name drops the last two extensions, so "run1.spectra.txt" gives "run1". The
            // proteins and output paths are built from it in the same directory, beside fixed
            // names rules.txt and combyne_friendly.txt.
            int txt_pos = txt_full_name.lastIndexOf(".");
            if (txt_pos < 0) {
                System.out.println("Exiting -- selected file missing .txt entension");
                return;
            }
            txt_name = txt_full_name.substring(0, txt_pos);
            txt_pos = txt_name.lastIndexOf(".");
            if (txt_pos < 0) {
                System.out.println("Exiting -- selected file missing .spectra suffix");
                return;
            }
            txt_name = txt_name.substring(0, txt_pos);
            String spectra_file = txt_dir + File.separatorChar + txt_name + ".spectra.txt";
            String protein_file = txt_dir + File.separatorChar + txt_name + ".proteins.txt";
            String rule_file = txt_dir + File.separatorChar + "rules.txt";
            String combyne_file = txt_dir + File.separatorChar + "combyne_friendly.txt";
            String excel_file = txt_dir + File.separatorChar + txt_name + ".spectra.xlsx";
            // A given output path replaces the derived one for every input file.
            if (outfile != null && outfile.length() > 0) excel_file = outfile;

            // check if we can write the out file to its directory
            if (!new File(txt_dir).canWrite()) {
                System.out.println("Can't write excel output -- no write permission in dir = \"" + txt_dir + "\"");
                return;
            }
            else {
                // Write permission is checked on the input's directory, and an existing output
                // file is deleted here before createExcelSpreadsheet checks for it again.
                File excel_fp = new File(excel_file);
                if (excel_fp.exists()) {
                    excel_fp.delete();
                }
            }
            // A rules path from the arguments is used only when that file exists; otherwise
            // rules.txt beside the input is read.
            if(rulefile != null) {
                File rl_file = new File(rulefile);
                if(rl_file.exists()) rule_file = rulefile;
            }

            // read the spectra file and get a spectra collection
            if (!readSpectraFile(spectra_file, spectra)) {
                System.out.println("Can't read spectra file = \"" + spectra_file + "\"");
                return;
            }

            // read the proteins file and get a protein collection
            if (!readProteinsFile(protein_file, proteins)) {
                System.out.println("Can't read protein file = \"" + protein_file + "\"");
                return;
            }

            // convert the tabbed header column names to collections of validators
            HashMap<Integer, Integer> column_to_spectra_name = new HashMap<>();
            ArrayList<Validator> validators = new ArrayList<>();
            // The spectra header must map to at least 12 distinct field names. The header row is
            // then removed so that parseSpectra sees only data rows.
            HashMap<String, Integer> spectra_map = getSpectraHeaders(spectra, validators, column_to_spectra_name);
            if (spectra_map.size() < 12) {
                System.out.println("Number of spectra column headers is too small  (" + spectra_map.size() + " found, 12 required)");
                return;
            }
            spectra.remove(0);      //remove the header column line

            // parse, clean, and validate the raw spectra text
            ArrayList<SpectraRecord> spectra_data = parseSpectra(spectra, spectra_map, validators, column_to_spectra_name);
            if (spectra_data == null) {
                System.out.println("Can't parse specta content for file=\"" + spectra_file + "\" -- empty file or out of bounds validation error");
                return;
            }
            // The raw rows are dropped once parsed. Sequence and modification text must be set
            // before sorting, because SpectraDataRankComparator compares sequence length and
            // mods_count.
            spectra = new ArrayList<>(); // release base data
            setPeptideModification(spectra_data);
            Collections.sort(spectra_data, new SpectraDataRankComparator());

            //convert the tabbed header column names to collections of validators
            HashMap<Integer, Integer> column_to_protein_name = new HashMap<>();
            validators = new ArrayList<>();
            HashMap<String, Integer> protein_map = getProteinHeaders(proteins, validators, column_to_protein_name);
            // The protein header must map to at least 11 distinct field names.
            if (protein_map.size() < 11) {
                System.out.println("Number of protein column headers is too small  (" + protein_map.size() + " found, 11 required)");
                return;
            }
            proteins.remove(0);     //remove the header column line

            // parse, clean, and validate the raw protein text
            ArrayList<WriteXL.ProteinRecord> protein_data = parseProteins(proteins, protein_map, validators, column_to_protein_name);
            if (protein_data == null) {
                System.out.println("Can't parse protein content for file=\"" + protein_file + "\" -- empty file or out of bounds validation error");
                return;
            }
            proteins = new ArrayList<>();    // release base data
            // Sorted by rank and then log probability; createProteinSheet writes its rows in this
            // order.
            Collections.sort(protein_data, new ProteinDataRankComparator());

            // Both following files are optional: a missing combyne file gives an FDR of -1, and a
            // missing rules file leaves rules empty, which drops the rules table from the Summary.
            // The argument names, when given, are passed on only as the file names shown on the
            // Summary sheet.
            System.out.println(" combyne_file=" + (combyne_file == null ? "null" : "\"" + combyne_file + "\""));

            // read the optional combyne file for the estimated FDR
            float fdr = readCombyneFile(combyne_file);

            // read the optional rules file
            readRulesFile(rule_file, rules);

            // create the results spreadsheet
            int success = createExcelSpreadsheet(spectra_data, protein_data, spectra_map, protein_map, rules, (msfile != null ? msfile : spectra_file),
                                                 (dbfile != null ? dbfile : protein_file), (rulefile != null ? rulefile : rule_file), fdr,
                                                 run_time_millisec, number_of_cores, excel_file, debug);
            // A negative result ends the program with that code as exit status and skips any
            // remaining files; 0 moves on to the next file.
            if (success < 0) {
                // an error creating the output file
                System.exit(success);
            }
        }
        System.out.println("All Done!" + " (" + files.size() + " spectra files)");
    }

    // Basic X vs Y chart
    public static BufferedImage createChart(XYSeriesCollection dataset, String title, String x_label, String y_label, int width, int height)
    {
        // Line chart with legend and tooltips on a white background with light gray grid lines.
        // Series 1 is black and series 2 to 5 blue, all with 1-pixel strokes; series 0 shows
        // points only and series 1 lines only. The y axis uses integer tick units.
        JFreeChart chart = ChartFactory.createXYLineChart(title,
                                      (x_label != null ? x_label : "X"), (y_label != null ? y_label : "Y"), dataset,
                                                          PlotOrientation.VERTICAL, true, true,false);
        chart.setBackgroundPaint(Color.white);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        renderer.setSeriesPaint(1, Color.black);
        renderer.setSeriesStroke(1, new BasicStroke(1.0f));
        renderer.setSeriesPaint(2, Color.blue);
        renderer.setSeriesStroke(2, new BasicStroke(1.0f));
        renderer.setSeriesPaint(3, Color.blue);
        renderer.setSeriesStroke(3, new BasicStroke(1.0f));
        renderer.setSeriesPaint(4, Color.blue);
        renderer.setSeriesStroke(4, new BasicStroke(1.0f));
        renderer.setSeriesPaint(5, Color.blue);
        renderer.setSeriesStroke(5, new BasicStroke(1.0f));
        renderer.setSeriesLinesVisible(0, false);
        renderer.setSeriesShapesVisible(1, false);
        plot.setRenderer(renderer);

        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        // A width or height of 0 or less falls back to 1000 by 750 pixels; the other chart
        // builders use the same defaults.
        int chart_width = 1000;
        int chart_height = 750;
        if(width > 0) chart_width = width;
        if(height > 0) chart_height = height;
        return chart.createBufferedImage(chart_width, chart_height);
    }

    //  basic X versus Y | Line and Shapes chart
    public static BufferedImage createChartXYLineAndShape(XYDataset dataset, String title, String x_label, String y_label, int width, int height)
    {
        // Points-only chart used for the protein score plot. Series 0 is drawn as red open circles
        // and series 1 as blue diagonal crosses, with a legend in reversed order on top and a blue
        // border.
        final JFreeChart chart = ChartFactory.createXYLineChart(title, (x_label != null ? x_label : "X"), (y_label != null ? y_label : "Y"),
                dataset, PlotOrientation.VERTICAL, false, false, false);

        XYPlot plot = (XYPlot) chart.getPlot();

        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);
        NumberAxis range = (NumberAxis) plot.getRangeAxis();
        // resizeRange(1.05) sets the y range to 105% of its data-driven length about the same
        // center, which adds headroom above and below the points.
        range.resizeRange(1.05);

        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
        Shape[] shapes = new Shape[3];
        shapes[0] = ShapeUtilities.createDiagonalCross(4, 0);
        shapes[1] = ShapeUtilities.createUpTriangle(5.0f);
        shapes[2] = new Ellipse2D.Double(-3.5,-3.5, 7, 7);
        renderer.setSeriesPaint(0, Color.red);
        renderer.setSeriesLinesVisible(0, false);
        renderer.setSeriesShapesVisible(0, true);
        renderer.setSeriesShape(0, shapes[2]);
        renderer.setSeriesShapesFilled(0, false);
        renderer.setSeriesPaint(1, Color.blue);
        renderer.setSeriesLinesVisible(1, false);
        renderer.setSeriesShapesVisible(1, true);
        renderer.setSeriesShape(1, shapes[0]);
        renderer.setSeriesShapesFilled(1, false);
        plot.setRenderer(renderer);

        // re-reverse the legend labels
        LegendItemCollection legendItemsOld = plot.getLegendItems();
        // The replacement legend returns the plot's legend items last to first, so a dataset added
        // reverse-then-forward lists forward first. The items are captured once here, so series
        // added afterwards would not appear.
        LegendItemSource source = new LegendItemSource()
        {
            @Override
            public LegendItemCollection getLegendItems()
            {
                LegendItemCollection lic = new LegendItemCollection();
                int itemCount = legendItemsOld.getItemCount();
                for (int i = 0; i < itemCount; i++)
                {
                    lic.add(legendItemsOld.get(itemCount - i - 1));
                }
                return lic;
            }
        };
        chart.removeLegend();
        chart.addLegend(new LegendTitle(source));
        chart.getLegend().setPosition(RectangleEdge.TOP);

        chart.getLegend().getItemContainer().getBlocks();
        chart.setBorderPaint(Color.blue);
        chart.setBorderStroke(new BasicStroke(1.0f));
        chart.setBorderVisible(true);

        int chart_width = 1000;
        int chart_height = 750;
        if(width > 0) chart_width = width;
        if(height > 0) chart_height = height;
        return chart.createBufferedImage(chart_width, chart_height);
    }

    // basic X vs Y scatter plot
    public static BufferedImage createScatterChart(XYSeriesCollection dataset, String title, String x_label, String y_label, int width, int height)
    {
        // Scatter plot with the factory legend and tooltips, a white background, light gray grid
        // lines and integer y tick units.
        final JFreeChart chart = ChartFactory.createScatterPlot(title,
                (x_label != null ? x_label : "X"), (y_label != null ? y_label : "Y"), dataset,
                PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        // change the auto tick unit selection to integer units only
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        int chart_width = 1000;
        int chart_height = 750;
        if(width > 0) chart_width = width;
        if(height > 0) chart_height = height;
        return chart.createBufferedImage(chart_width, chart_height);
    }

    // X vs Y scatter plot for errors (with a mean and std. dev legend)
    public static BufferedImage createScatterChart2(XYSeriesCollection dataset, String title, String x_label, String y_label,
                                                    float mean,float stddev, int off_by_cnt, int fwd_spectra_cnt, int width, int height)
    {
        // Scatter plot for precursor errors, with a black line at y = 0 and a one-line legend in
        // place of the series legend. The legend gives the off-by-x count, the forward spectra
        // count, the mean and the standard deviation.
        JFreeChart chart = ChartFactory.createScatterPlot(title, (x_label != null ? x_label : "X"), (y_label != null ? y_label : "Y"), dataset,
                PlotOrientation.VERTICAL, true, true, false);
        chart.setBackgroundPaint(Color.white);
        XYPlot plot = chart.getXYPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setDomainGridlinePaint(Color.lightGray);
        plot.setRangeGridlinePaint(Color.lightGray);

        // draw the marker as a simple cross filled in blue
        XYItemRenderer renderer = plot.getRenderer();
        // Series 0 points are drawn as blue diagonal crosses.
        Shape[] shapes = new Shape[3];
        shapes[0] = ShapeUtilities.createDiagonalCross(3, 0);
        renderer.setSeriesPaint(0, Color.blue);
        renderer.setSeriesShape(0, shapes[0]);

        Marker baseline = new ValueMarker(0.0);  // position deltas in relation to this line
        baseline.setPaint(Color.black);
        plot.addRangeMarker(baseline);

        DecimalFormat df = new DecimalFormat("####0.000000");
        final String p_mean = df.format(mean);
        final String p_std_dev = df.format(stddev);
        // Example legend: off_by_cnt 12, fwd_spectra_cnt 3400, mean 0.0012 and stddev 0.0045 read
        // "12 off-by-x errors out of 3400 forward spectra IDs;  mean=0.001200, std-dev=0.004500
        // (m/z Thomson)".
        final String str_cnt = off_by_cnt + " off-by-x errors out of " + fwd_spectra_cnt + " forward spectra IDs;  mean=";

        // single legend line with the error statistics
        LegendItemSource source = new LegendItemSource() {
            @Override
            public LegendItemCollection getLegendItems() {
                LegendItemCollection lic = new LegendItemCollection();
                // Fill and line paint are white, so the legend swatch does not show against a
                // white background and only the text remains.
                LegendItem li = new LegendItem(str_cnt + p_mean + ", std-dev=" + p_std_dev + " (m/z Thomson)");
                li.setFillPaint(Color.white);
                li.setLinePaint(Color.white);
                lic.add(li);
                return lic;
            }
        };

        chart.removeLegend();
        chart.addLegend(new LegendTitle(source));
        chart.getLegend().setPosition(RectangleEdge.TOP);

        chart.getLegend().getItemContainer().getBlocks();
        chart.setBorderPaint(Color.blue);
        chart.setBorderStroke(new BasicStroke(1.0f));
        chart.setBorderVisible(true);

        int chart_width = 1000;
        int chart_height = 750;
        if(width > 0) chart_width = width;
        if(height > 0) chart_height = height;
        return chart.createBufferedImage(chart_width, chart_height);
    }

    // get only excel xlsx or xlsm files with this file filter
    public static class ExcelFilter extends FileFilter {
        @Override
        public boolean accept(File f) {
            // Directories always pass so the dialog can navigate into them. A file passes when
            // getExtension returns "xlsx" or "xlsm", which it compares after lowercasing.
            if (f.isDirectory()) {
                return true;
            }

            String extension = getExtension(f);
            if (extension != null) {
                if (extension.equals("xlsx") || extension.equals("xlsm")) {
                    return true;
                }
            } else {
                return false;
            }
            return false;
        }

        /**
         * Returns the lowercased text after the last '.', or null when there is no dot or the dot
         * is the first or last character. For example, "Book.XLSX" gives "xlsx" and ".xlsx" gives
         * null.
         */
        public static String getExtension(File f) {
            String ext = null;
            String s = f.getName();
            int i = s.lastIndexOf('.');

            if (i > 0 && i < s.length() - 1) {
                ext = s.substring(i + 1).toLowerCase();
            }
            return ext;
        }

        @Override
        public String getDescription() {
            return "xlsx or xlsm file";
        }
    }
}
