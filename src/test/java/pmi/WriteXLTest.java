/*
 * Exercises the WriteXL converter end to end and through its static helpers. Most tests write a
 * tab-separated spectra file and a matching proteins file into a per-test temporary folder, run
 * WriteXL.main with console output captured, then open the produced .xlsx with Apache POI and
 * compare cell text. The dialog and child-JVM tests drive main through a file chooser or a
 * separate process instead. The remaining tests call setPeptideModification, the two rank
 * comparators, readCombyneFile and readRulesFile directly on hand-built records and files. The
 * fixture strings are shared static constants that every file-based test reuses.
 */
package pmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteXLTest {

    /**
     * JUnit gives each test method a fresh folder and deletes it afterwards, so tests that all
     * write run1.spectra.txt never see each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Twenty-two columns, indexed 0 to 21: LogProb is index 16, Z-score 17 and DeltaMod 18, which
     * deltaModOnly and the validation message in refusesBadInput depend on.
     */
    static final String SPECTRA_HEADER = "Spectrum\tComment\tPeptide\tCalc Mass\tObserved\tOne-off\tPPM Err\tObs m/z\tProt#\tRank\tNumUniq"
            + "\tProtein Name\tPosition\tCleavage\tScore\tDelta\tLogProb\tZ-score\tDeltaMod\tcomposition\tscanNumberList\tscanTimeList";
    static final String PROTEIN_HEADER = "Rank\tProtein#\tDescription\tBestLogProb\tLogProb\tBestScore\tIntensity\tNumSpectra\tNumUniq"
            + "\tNumMods\tCoverage\tNumAAs";
    /**
     * Each mass string is split on tabs by spectrum, so it must keep exactly three fields:
     * calculated, observed and m/z.
     */
    static final String MASSES_1 = "1001.50\t1001.51\t501.26";
    static final String MASSES_2 = "1502.70\t1502.72\t501.58";

    // one spectra line in the columns of SPECTRA_HEADER; masses is "calc\tobserved\tobs m/z"
    static String spectrum(String name, String peptide, String masses, int rank, String protein, String logProb) {
        // A masses string with fewer than three tab fields throws ArrayIndexOutOfBoundsException
        // here.
        String[] calc_obs_mz = masses.split("\t");
        // The rank fills both Prot# and Rank, LogProb is the only score that varies, and Z-score
        // 1.5, DeltaMod 0.5 and composition HexNAc are fixed, which is why later tests can expect
        // 0.5 in the DeltaMod cell.
        return String.join("\t", name, "comment", peptide, calc_obs_mz[0], calc_obs_mz[1], "0", "10.0", calc_obs_mz[2], "" + rank,
                "" + rank, "2", protein, "5", "tryptic", "50.0", "5.0", logProb, "1.5", "0.5", "HexNAc", "100", "12.5");
    }

    // forward peptides P1 (s1, s2), P2 (s3 under two proteins) and P3 (s4), and one reverse hit
    static final String[] RUN1_SPECTRA = {
        spectrum("s1", "R.C[+57.02]LM[+15.99]M[+15.99]K.A", MASSES_1, 1, ">sp|A|PROTA", "-8.5"),
        spectrum("s2", "R.C[+57.02]LM[+15.99]M[+15.99]K.A", MASSES_1, 1, ">sp|A|PROTA", "-7.5"),
        spectrum("s3", "K.E[-18.011]PEK.G", MASSES_2, 1, ">sp|A|PROTA", "-6.5"),
        spectrum("s3", "K.E[-18.011]PEK.G", MASSES_2, 2, ">sp|B|PROTB", "-6.5"),
        spectrum("s4", "K.PEPTIDEK.G", MASSES_2, 2, ">sp|B|PROTB", "-5.5"),
        spectrum("s5", "K.DECOYK.G", MASSES_1, 3, ">Reverse >sp|C|PROTC", "-1.5"),
    };
    /**
     * Rows are listed with ranks 2, 1, 3, so the Proteins sheet reading back 1, 2, 3 shows the
     * converter reorders them; the trailing count line must not become a data row, since only
     * three rows are expected.
     */
    static final String[] RUN1_PROTEINS = {
        "2\t2\t>sp|B|PROTB\t-6.5\t-9.0\t40.0\t1000.0\t2\t2\t1\t12.5\t300",
        "1\t1\t>sp|A|PROTA\t-8.5\t-20.0\t50.0\t2000.0\t3\t2\t2\t25.0\t200",
        "3\t3\t>Reverse >sp|C|PROTC\t-1.5\t-1.5\t10.0\t100.0\t1\t1\t0\t5.0\t100",
        "3 proteins reported",
    };

    /**
     * Every proteins file gets RUN1_PROTEINS whatever spectra are passed; the returned spectra
     * path is what main receives, and refusesBadInput shows the proteins file is looked up beside
     * it by name.
     */
    static File writePair(File dir, String name, String header, String[] spectra) throws Exception {
        // Creates nested folders such as "a" and "b" on demand; on an existing folder it just
        // returns false.
        dir.mkdirs();
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(spectra));
        // The header goes in at index 0 so it becomes the first line of the written file.
        lines.add(0, header);
        Files.write(new File(dir, name + ".spectra.txt").toPath(), lines);
        lines = new ArrayList<>(Arrays.asList(RUN1_PROTEINS));
        lines.add(0, PROTEIN_HEADER);
        Files.write(new File(dir, name + ".proteins.txt").toPath(), lines);
        return new File(dir, name + ".spectra.txt");
    }

    // runs main as the command line does and returns what it printed
    static String run(String... args) throws Exception {
        // Both streams are saved so the finally block can restore them, even if main throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Auto-flush pushes each println into the buffer at once, so nothing is lost when the
        // streams are swapped back.
        PrintStream capture = new PrintStream(bytes, true);
        System.setOut(capture);
        // Standard error goes into the same buffer, so messages such as "Can't read protein file"
        // can be matched whichever stream main uses.
        System.setErr(capture);
        try {
            WriteXL.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString();
    }

    static Workbook read(File xlsx) throws Exception {
        // Checking existence first turns a missing output into a readable assertion failure rather
        // than a POI exception; callers close the workbook with try-with-resources.
        assertTrue(xlsx + " written", xlsx.exists());
        return new XSSFWorkbook(xlsx);
    }

    static String cell(Workbook wb, String sheet, int row, int col) {
        Row r = wb.getSheet(sheet).getRow(row);
        // DataFormatter returns the displayed text, so numbers compare as strings such as "0.5",
        // and a null cell in an existing row gives "", which the no-composition check relies on;
        // an absent row gives null.
        return (r == null ? null : new DataFormatter().formatCellValue(r.getCell(col)));
    }

    // the data rows of one column
    static ArrayList<String> column(Workbook wb, String sheet, int col) {
        ArrayList<String> values = new ArrayList<>();
        Sheet s = wb.getSheet(sheet);
        // Starts at 1 to skip the header row, and getLastRowNum is the zero-based index of the
        // last row, hence the inclusive bound; list index k is sheet row k+1.
        for (int ii = 1; ii <= s.getLastRowNum(); ii++) values.add(cell(wb, sheet, ii, col));
        return values;
    }

    @Test
    public void convertsOneFile() throws Exception {
        File dir = tmp.getRoot();
        File spectra = writePair(dir, "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        // Placed beside the spectra file, these two files feed the Summary sheet's FDR line and
        // the rules table starting at row 15.
        Files.write(new File(dir, "rules.txt").toPath(), Arrays.asList("Search engine = demo", "Tolerance = 10 ppm"));
        Files.write(new File(dir, "combyne_friendly.txt").toPath(),
                Arrays.asList("header", "2.37 percent estimated spectrum match FDR on true proteins"));

        assertTrue(run(spectra.getPath()).contains("All Done! (1 spectra files)"));

        try (Workbook wb = read(new File(dir, "run1.spectra.xlsx"))) {
            assertEquals(Arrays.asList("Summary", "Spectra", "Proteins"),
                    Arrays.asList(wb.getSheetName(0), wb.getSheetName(1), wb.getSheetName(2)));
            // Proteins A and B are forward and C carries "Reverse", giving 2 and 1.
            assertEquals("1) Reporting 2 forward and 1 reverse proteins", cell(wb, "Summary", 8, 1));
            // P2 and s3 belong to both forward proteins: counted once
            assertEquals("2) 3 unique forward peptides", cell(wb, "Summary", 9, 1));
            // s1, s2, s3 and s4 are counted; s3 appears on two lines but counts once, and the
            // reverse hit s5 is excluded.
            assertEquals("3) 4 spectra matched to forward peptides", cell(wb, "Summary", 10, 1));
            // The combyne value 2.37 is shown rounded to one decimal, 2.4.
            assertEquals("4) Estimated spectrum-level FDR on true proteins is 2.4%", cell(wb, "Summary", 11, 1));
            // Each rule line becomes its zero-based index, key and value, split on " = ".
            assertEquals(Arrays.asList("0", "Search engine", "demo"),
                    Arrays.asList(cell(wb, "Summary", 15, 0), cell(wb, "Summary", 15, 1), cell(wb, "Summary", 15, 2)));
            assertEquals(Arrays.asList("1", "Tolerance", "10 ppm"),
                    Arrays.asList(cell(wb, "Summary", 16, 0), cell(wb, "Summary", 16, 1), cell(wb, "Summary", 16, 2)));

            // Adding 1 turns the column-list index into a sheet row, because column skips the
            // header.
            int s1 = column(wb, "Spectra", 0).indexOf("s1") + 1;
            // Masses are padded to three decimals: +57.02 becomes +57.020 and +15.99 becomes
            // +15.990.
            assertEquals("R.C[+57.020]LM[+15.990]M[+15.990]K.A", cell(wb, "Spectra", s1, 2));
            // Masses are rounded to whole numbers and repeats are counted, so two +15.99 on M
            // become M[+16]*2.
            assertEquals("C[+57], M[+16]*2", cell(wb, "Spectra", s1, 4));
            assertTrue(column(wb, "Spectra", 2).contains("K.E[-18.011]PEK.G"));
            assertEquals("|Log Prob|", cell(wb, "Spectra", 0, 16));     // no Z-score without -d

            assertEquals(Arrays.asList("1", "2", "3"), column(wb, "Proteins", 0));
            assertEquals(">sp|A|PROTA", cell(wb, "Proteins", 1, 1));
        }
        // Both plots are written next to the input, since no output path was given.
        assertTrue(new File(dir, "protein_score_plot.png").length() > 0);
        assertTrue(new File(dir, "recal_plot.png").length() > 0);
    }

    @Test
    public void convertsWithOptions() throws Exception {
        File spectra = writePair(tmp.getRoot(), "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        File out = new File(tmp.newFolder("out"), "named.xlsx");

        // Arguments are spectra file, output workbook, -d, then 3723000 (3,723,000 ms is 3,723 s =
        // 3600 + 120 + 3, i.e. 1 h 2 min 3 s), core count, raw file, database and rules names.
        run(spectra.getPath(), out.getPath(), "-d", "3723000", "8", "my.raw", "human.fasta", "my.rules");

        // With an explicit output path, no default workbook appears beside the input.
        assertFalse(new File(tmp.getRoot(), "run1.spectra.xlsx").exists());
        try (Workbook wb = read(out)) {
            assertEquals("1) Input data file:  my.raw", cell(wb, "Summary", 1, 1));
            assertEquals("2) Protein database:  human.fasta", cell(wb, "Summary", 2, 1));
            assertEquals("3) Parameter file:  my.rules", cell(wb, "Summary", 3, 1));
            assertEquals("5) RunTime:  1 hours, 2 minutes, 3 seconds; on 8 cores", cell(wb, "Summary", 5, 1));
            // With -d a Z-score column is inserted at 16, pushing |Log Prob| to 17.
            assertEquals("Delta\nMod", cell(wb, "Spectra", 0, 15));
            assertEquals("Z-score", cell(wb, "Spectra", 0, 16));
            assertEquals("|Log Prob|", cell(wb, "Spectra", 0, 17));
        }
        // Plots follow the output workbook's folder, not the input's.
        assertTrue(new File(out.getParentFile(), "recal_plot.png").exists());
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        String printed = run("-h");
        assertTrue(printed.contains("usage: writeXL <options> <filename>"));
        // Under -h the printed text must not contain "writeXL in=".
        assertFalse(printed.contains("writeXL in="));
    }

    @Test
    public void fileDialogConverts() throws Exception {
        File spectra = writePair(tmp.getRoot(), "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        // With no arguments main shows an open dialog and blocks until it closes, so it runs on
        // its own thread while this one drives the dialog.
        Thread thread = new Thread(() -> {
            try {
                WriteXL.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        JFileChooser chooser = null;
        // Polls up to 300 times at 100 ms, about 30 seconds, for a showing JDialog, assuming its
        // first content component is the JFileChooser.
        for (int ii = 0; ii < 300 && chooser == null; ii++) {
            Thread.sleep(100);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                }
            }
        }
        assertNotNull("open dialog shown", chooser);
        // The lambda needs an effectively final variable, and chooser is reassigned inside the
        // loop.
        final JFileChooser fc = chooser;
        // Swing components are changed on the event dispatch thread; approveSelection closes the
        // dialog and lets main continue with the chosen file.
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(spectra);
            fc.approveSelection();
        });
        // Waits at most 60 seconds for the conversion before checking for the workbook.
        thread.join(60000);
        assertTrue(new File(tmp.getRoot(), "run1.spectra.xlsx").exists());
    }

    @Test
    public void refusesBadInput() throws Exception {
        // Each failure case uses its own folder so the missing-workbook checks cannot see another
        // case's output.
        File dir = tmp.newFolder("positive");
        File spectra = writePair(dir, "run1", SPECTRA_HEADER,
                new String[]{spectrum("s1", "K.PEPTIDEK.G", MASSES_1, 1, ">sp|A|PROTA", "2.5")});
        assertTrue(run(spectra.getPath()).contains("spectra validation error in line=0, column=16"));
        assertFalse(new File(dir, "run1.spectra.xlsx").exists());

        dir = tmp.newFolder("noproteins");
        spectra = writePair(dir, "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        new File(dir, "run1.proteins.txt").delete();
        assertTrue(run(spectra.getPath()).contains("Can't read protein file"));
        assertFalse(new File(dir, "run1.spectra.xlsx").exists());
    }

    @Test
    public void reformatsUnsignedMasses() throws Exception {
        // Unsigned bracket masses keep their missing sign in the sheet, only padded or rounded to
        // three decimals, e.g. 15.9949 becomes 15.995; brace masses are left as written.
        File spectra = writePair(tmp.getRoot(), "run1", SPECTRA_HEADER, new String[]{
            spectrum("s1", "K.M[15.9949]PEK.G", MASSES_1, 1, ">sp|A|PROTA", "-8.5"),
            spectrum("s2", "R.C[57.02]LM[15.99]M[15.99]K.A", MASSES_1, 1, ">sp|A|PROTA", "-7.5"),
            spectrum("s3", "K.S{79.966}PEK.G", MASSES_1, 2, ">sp|B|PROTB", "-6.5"),
            spectrum("s4", "K.M[+15.9949]PEK.G", MASSES_1, 2, ">sp|B|PROTB", "-5.5"),
        });
        run(spectra.getPath());
        try (Workbook wb = read(new File(tmp.getRoot(), "run1.spectra.xlsx"))) {
            ArrayList<String> peptides = column(wb, "Spectra", 2);
            // Sorting makes the check independent of row order; "K.M[+" sorts before "K.M[1"
            // because '+' precedes '1'.
            Collections.sort(peptides);
            assertEquals(Arrays.asList("K.M[+15.995]PEK.G", "K.M[15.995]PEK.G", "K.S{79.966}PEK.G",
                    "R.C[57.020]LM[15.990]M[15.990]K.A"), peptides);
        }
    }

    @Test
    public void convertsEveryFileOfADirectory() throws Exception {
        writePair(new File(tmp.getRoot(), "a"), "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        writePair(new File(tmp.getRoot(), "b"), "run2", SPECTRA_HEADER, RUN1_SPECTRA);
        // Given a folder, main finds the spectra files in its subfolders and writes each workbook
        // beside its input.
        assertTrue(run(tmp.getRoot().getPath()).contains("All Done! (2 spectra files)"));
        assertTrue(new File(tmp.getRoot(), "a/run1.spectra.xlsx").exists());
        assertTrue(new File(tmp.getRoot(), "b/run2.spectra.xlsx").exists());
    }

    @Test
    public void convertsABareFileName() throws Exception {
        writePair(tmp.getRoot(), "run1", SPECTRA_HEADER, RUN1_SPECTRA);
        // A child JVM with the same java and class path, started in the temporary folder, lets the
        // argument be a name with no directory part; stderr is merged into stdout.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "pmi.WriteXL", "run1.spectra.txt").directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so the child cannot stall on a full pipe; the exit
        // status must be 0.
        String printed = new String(process.getInputStream().readAllBytes());
        assertEquals(printed, 0, process.waitFor());
        assertTrue(printed, printed.contains("All Done! (1 spectra files)"));
        assertTrue(new File(tmp.getRoot(), "run1.spectra.xlsx").exists());
    }

    // the 17 required columns and DeltaMod (column 18) of a line
    static String deltaModOnly(String line) {
        String[] fields = line.split("\t");
        // Keeps fields 0 to 16 and field 18, dropping Z-score and the last three columns; the
        // header becomes "...LogProb\tDeltaMod".
        return String.join("\t", Arrays.copyOfRange(fields, 0, 17)) + "\t" + fields[18];
    }

    @Test
    public void convertsWithDeltaModAsTheOnlyOptionalColumn() throws Exception {
        File spectra = writePair(tmp.getRoot(), "run1", deltaModOnly(SPECTRA_HEADER),
                Arrays.stream(RUN1_SPECTRA).map(WriteXLTest::deltaModOnly).toArray(String[]::new));
        run(spectra.getPath());
        try (Workbook wb = read(new File(tmp.getRoot(), "run1.spectra.xlsx"))) {
            assertEquals("Delta\nMod", cell(wb, "Spectra", 0, 15));
            assertEquals("0.5", cell(wb, "Spectra", 1, 15));
            assertEquals("", cell(wb, "Spectra", 1, 3));    // no composition column
        }
    }

    /**
     * Only peptide is set; setPeptideModification fills sequence, modifications and mods_count
     * from it.
     */
    static WriteXL.SpectraRecord record(String peptide) {
        WriteXL.SpectraRecord record = new WriteXL.SpectraRecord();
        record.peptide = peptide;
        return record;
    }

    @Test
    public void peptideModificationRules() {
        ArrayList<WriteXL.SpectraRecord> records = new ArrayList<>(Arrays.asList(
                record("R.C[+57.02]LM[+15.99]M[+15.99]K.A"), record("K.M[15.9949]PEK.G"), record("K.E{-17.03}PEK.G"),
                record("K.PEPTIDEK.G")));
        WriteXL.setPeptideModification(records);
        assertEquals("CLMMK", records.get(0).sequence);
        assertEquals("C[+57], M[+16]*2", records.get(0).modifications);
        // Every modification counts, repeats included: one on C plus two on M is 3.
        assertEquals(3, records.get(0).mods_count);
        assertEquals("MPEK", records.get(1).sequence);
        // An unsigned mass gains a plus sign in the summary: 15.9949 becomes M[+16].
        assertEquals("M[+16]", records.get(1).modifications);
        // Braces are kept in the summary and the mass is rounded, -17.03 to -17.
        assertEquals("E{-17}", records.get(2).modifications);
        assertEquals("PEPTIDEK", records.get(3).sequence);
        assertEquals("", records.get(3).modifications);
        assertEquals(0, records.get(3).mods_count);
    }

    /**
     * Sets only the fields the spectra comparator orders by.
     */
    static WriteXL.SpectraRecord ranked(int rank, int position, String sequence, int mods_count, double score) {
        WriteXL.SpectraRecord record = new WriteXL.SpectraRecord();
        record.rank = rank;
        record.position = position;
        record.sequence = sequence;
        record.mods_count = mods_count;
        record.score = score;
        return record;
    }

    static WriteXL.ProteinRecord protein(int rank, Double logProbability) {
        WriteXL.ProteinRecord record = new WriteXL.ProteinRecord();
        record.rank = rank;
        record.logProbability = logProbability;
        return record;
    }

    @Test
    public void recordComparatorsOrder() {
        // The expected order shows rank ascending, then position (5 before 9), then "AA" before
        // "AAA", then fewer modifications, then score ascending (2.0 before 9.0).
        WriteXL.SpectraRecord[] spectra = {
            ranked(2, 1, "AA", 0, 1.0), ranked(1, 9, "AA", 0, 1.0), ranked(1, 5, "AAA", 0, 1.0),
            ranked(1, 5, "AA", 1, 1.0), ranked(1, 5, "AA", 0, 9.0), ranked(1, 5, "AA", 0, 2.0)};
        WriteXL.SpectraRecord[] sorted = spectra.clone();
        Arrays.sort(sorted, new WriteXL.SpectraDataRankComparator());
        assertArrayEquals(new WriteXL.SpectraRecord[]{spectra[5], spectra[4], spectra[3], spectra[2], spectra[1], spectra[0]}, sorted);

        // Within rank 1, lower log probability comes first (-9.0 before -3.0) and null sorts after
        // numbers.
        WriteXL.ProteinRecord[] proteins = {protein(2, -1.0), protein(1, null), protein(1, -3.0), protein(1, -9.0)};
        WriteXL.ProteinRecord[] sortedProteins = proteins.clone();
        Arrays.sort(sortedProteins, new WriteXL.ProteinDataRankComparator());
        assertArrayEquals(new WriteXL.ProteinRecord[]{proteins[3], proteins[2], proteins[1], proteins[0]}, sortedProteins);
    }

    @Test
    public void readsCombyneFile() throws Exception {
        File combyne = tmp.newFile("combyne_friendly.txt");
        // Leading spaces are tolerated; the number before "percent" is returned, here 2.37.
        Files.write(combyne.toPath(), Arrays.asList("x", "  2.37 percent estimated spectrum match FDR on true proteins"));
        assertEquals(2.37f, WriteXL.readCombyneFile(combyne.getPath()), 0.0f);
        assertEquals(-1.0f, WriteXL.readCombyneFile(new File(tmp.getRoot(), "absent.txt").getPath()), 0.0f);
        // The phrase on the eleventh line is not found and -1 is returned, as for a missing file,
        // so only the earlier lines are scanned.
        Files.write(combyne.toPath(), Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "2.37 percent estimated spectrum match FDR on true proteins"));
        assertEquals(-1.0f, WriteXL.readCombyneFile(combyne.getPath()), 0.0f);
    }

    @Test
    public void readsRulesFile() throws Exception {
        File rules_file = tmp.newFile("rules.txt");
        // "a = b = c" keeps only the first two parts, an empty key and a blank line are skipped,
        // and a line without " = " gets an empty value.
        Files.write(rules_file.toPath(), Arrays.asList("a = b = c", " = skipped", "", "flag"));
        ArrayList<ArrayList<String>> rules = new ArrayList<>();
        assertTrue(WriteXL.readRulesFile(rules_file.getPath(), rules));
        assertEquals(Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("flag", "")), rules);
        // A missing file returns false and clears the list, which held two entries from the
        // previous call.
        assertFalse(WriteXL.readRulesFile(new File(tmp.getRoot(), "absent.txt").getPath(), rules));
        assertTrue(rules.isEmpty());
    }
}
