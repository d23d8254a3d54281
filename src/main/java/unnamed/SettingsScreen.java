/*
 * Shows the settings screens and saves their choices back into the stored flags. show(section)
 * clears one shared Form, builds items whose start values come from Flags, and displays it. OK in
 * commandAction then copies those items back into Flags, picking the case by
 * MainScreen.currentScreen, calls Flags.save and either closes or returns to the menu. The
 * accounts section keeps id and password pairs in two parallel Vectors and copies the field text
 * into them before every rebuild, so Add and Remove lose no typing. Section 3 uses two Lists
 * instead of the form. The password step sends a packet built by hand through
 * MessengerClient.transport.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * One instance serves every section and reuses the same form. Commands are told apart by object
 * identity, and okCommand and backCommand are also attached to the two lists. For that reason
 * commandAction tests the displayable before it treats OK or Back as a form action.
 */
final class SettingsScreen implements CommandListener, ItemStateListener {
    /**
     * These are snapshots taken in the constructor. At OK for screen 28, oldFlag136 and oldFlag130
     * are compared with the new choices to decide setUpdateNeeded, and oldLanguage decides whether
     * flag 148 is set.
     */
    private boolean oldFlag136;
    private boolean oldFlag130;
    private int oldFlag65;
    /**
     * The device hour of day, 0..23, taken when section 6 opens and subtracted at OK for screen
     * 32.
     */
    private int currentHour;
    private String oldLanguage;
    private Command backCommand;
    /**
     * This command is shared by the form, mappingList and valueList. What it does depends on which
     * displayable sent it.
     */
    Command okCommand;
    public Form form;
    /**
     * These arrays are index-parallel with accountIds and accountPasswords as of the last
     * buildAccountsForm. They stay null until the first build, and itemStateChanged tests for
     * that.
     */
    private TextField[] idFields;
    private TextField[] passwordFields;
    private TextField field231;
    private TextField field232;
    private TextField field1;
    private TextField field2;
    private ChoiceGroup choice96;
    private ChoiceGroup choice167;
    private TextField field13;
    private ChoiceGroup choice144;
    private ChoiceGroup choice83;
    private ChoiceGroup choice138;
    private TextField field91;
    private ChoiceGroup languageChoice;
    private ChoiceGroup choice129;
    private ChoiceGroup choice65;
    private ChoiceGroup choice135;
    private ChoiceGroup choice84;
    private ChoiceGroup choice75;
    private ChoiceGroup choice152;
    private ChoiceGroup accountChoice;
    private ChoiceGroup timeZoneChoice;
    private ChoiceGroup hourChoice;
    private TextField field98;
    private TextField field54;
    private TextField field103;
    private ChoiceGroup choice66;
    private ChoiceGroup choice68;
    private ChoiceGroup choice88;
    private TextField field4;
    private Gauge gauge67;
    private ChoiceGroup choice151;
    private TextField field5;
    private TextField field16;
    private Gauge gauge69;
    private Gauge gauge89;
    private TextField field70;
    private TextField field71;
    private TextField field72;
    private TextField field6;
    private ChoiceGroup choice136;
    private ChoiceGroup choice76;
    private TextField field8;
    private TextField field9;
    private TextField field11;
    private TextField field12;
    private TextField field10;
    private TextField field18;
    private TextField field20;
    private TextField field19;
    private ChoiceGroup choice153;
    private ChoiceGroup choice154;
    private TextField field99;
    private List mappingList;
    private List valueList;
    /**
     * This array is index-parallel with valueCodes. Row i of valueList shows
     * Lang.get(valueLabels[i]) and stores valueCodes[i]. For example, code 8 sits at index 3, so
     * it is shown with key "X".
     */
    private final String[] valueLabels = {"52", "v2", "Z3", "X", "62", "l3", "W2", "D2", "03", "I1","31"};
    /**
     * Codes that a mapping flag may hold. Codes that are not here, such as 1 or 11, have no label.
     */
    private final int[] valueCodes = {0, 2, 3, 8, 4, 5, 6, 7, 9, 10,12};
    /**
     * The flag number behind each row of mappingList, indexed by row. Only entries 0..3 are
     * filled, one for each row that showMappingList appends.
     */
    private int[] mappingFlags;
    private Command addAccountCommand;
    private Command removeAccountCommand;
    /**
     * Index into accountIds of the chosen account. It is loaded from flag 86, clamped to size - 1
     * before use, and stored back to flag 86.
     */
    int selectedAccount;
    /**
     * Parallel Vectors of Strings, kept the same length. Index i holds account i's id and
     * password, and saveAccounts writes them to slots 2i and 2i+1 of Flags.accountKeys.
     */
    Vector accountIds;
    Vector accountPasswords;
    /**
     * These hold the text of field54, field231 and field232 between rebuilds, because
     * buildAccountsForm creates those fields again each time.
     */
    private String value54;
    private String value231;
    private String value232;
    /**
     * Each account uses two consecutive keys, id then password, so half the key count gives the
     * number of account slots.
     */
    private int maxAccounts;
    /**
     * Created by the password step and read by the sendCommand branch, so that branch needs the
     * password step to have run first.
     */
    TextField codeField;
    private TextField passwordField;
    private Command passwordCommand;
    private Command submitCommand;
    Command sendCommand;

    /**
     * Builds the commands and both lists, and records the flags later compared at OK. Items are
     * not built here; show adds them later.
     */
    public SettingsScreen() {
        this.addAccountCommand = new Command(Lang.get("11"), Command.ITEM, 3);
        this.removeAccountCommand = new Command(Lang.getVariant("Q1", 1), Command.ITEM, 4);
        this.accountIds = new Vector();
        this.accountPasswords = new Vector();
        // For example, six keys in Flags.accountKeys allow three accounts, and Add is hidden once
        // three are listed.
        this.maxAccounts = Flags.accountKeys.length / 2;
        this.passwordCommand = new Command(Lang.get("D5"), Command.ITEM, 3);
        this.submitCommand = new Command(Lang.get("E5"), Command.ITEM, 3);
        this.sendCommand = new Command(Lang.get("F5"), Command.ITEM, 3);
        this.mappingFlags = new int[10];
        this.mappingList = new List(Lang.get("Z1"), Choice.IMPLICIT);
        this.mappingList.setCommandListener(this);
        this.valueList = new List(Lang.get("_2"), Choice.EXCLUSIVE);
        this.valueList.setCommandListener(this);
        // Taken once per instance, so the comparisons at OK are made against the values in force
        // when this object was created.
        this.oldLanguage = Flags.getString(3);
        this.oldFlag130 = Flags.getBool(130);
        this.oldFlag136 = Flags.getBool(136);
        this.oldFlag65 = Flags.getInt(65);
        Flags.getInt(73);
        this.backCommand = new Command(Lang.get("K0"), Command.BACK, 2);
        this.okCommand = new Command(Lang.get("L0"), Command.OK, 1);
        (this.form = new Form(Lang.get("l3"))).addCommand(this.okCommand);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.form.setItemStateListener(this);
    }

    /**
     * Looks up the flag's current value in valueCodes and returns "label: value". For example, a
     * stored 5 matches index 5 and appends Lang.get("l3"). A value not in the table, such as 1,
     * ends the loop without a match and gives the "<???>" text.
     */
    private String valueLabel(final String labelKey, final int flag) {
        final int value = Flags.getInt(flag);
        for (int i = 0; i < this.valueLabels.length; ++i) {
            if (this.valueCodes[i] == value) {
                return new StringBuffer().append(Lang.get(labelKey)).append(": ").append(Lang.get(this.valueLabels[i])).toString();
            }
        }
        return new StringBuffer().append(Lang.get(labelKey)).append(": <???>").toString();
    }

    /**
     * Rebuilds the four rows each time so their labels show the current flag values. The row that
     * was selected is kept, so returning from valueList lands on the same row.
     */
    private void showMappingList() {
        // On the first call the list is empty and this gives -1, which the code turns into row 0.
        final int selectedIndex = this.mappingList.getSelectedIndex();
        while (this.mappingList.size() != 0) {
            this.mappingList.delete(0);
        }
        // The row order must match the mappingFlags indices, because commandAction finds a row's
        // flag as mappingFlags[selected row].
        this.mappingList.append(this.valueLabel("02", 77), null);
        this.mappingFlags[0] = 77;
        this.mappingList.append(this.valueLabel("12", 79), null);
        this.mappingFlags[1] = 79;
        this.mappingList.append(this.valueLabel("22", 80), null);
        this.mappingFlags[2] = 80;
        this.mappingList.append(this.valueLabel("32", 82), null);
        this.mappingFlags[3] = 82;
        this.mappingList.setSelectedIndex((selectedIndex == -1) ? 0 : selectedIndex, true);
        // Adding a command that a displayable already has does nothing under lcdui, so repeated
        // calls leave a single OK.
        this.mappingList.addCommand(this.okCommand);
        MIP.display.setCurrent(this.mappingList);
    }

    /**
     * Returns "---" for a null or empty id, so the account chooser and the removal list never show
     * a blank row.
     */
    static String displayText(final String s) {
        if (s == null || s.length() == 0) {
            return "---";
        }
        return s;
    }

    /** The number in a numeric field; an empty one (or a lone minus sign) gives the stored value. */
    static int readNumber(final TextField field, final int stored) {
        // Integer.parseInt also throws NumberFormatException for digits beyond the int range, so
        // that input returns stored too.
        try {
            return Integer.parseInt(field.getString());
        }
        catch (NumberFormatException ex) {
            return stored;
        }
    }

    /**
     * Lays out one id and password pair per account from the two vectors. With a single account
     * there is no chooser, no separators and no "-n" suffix on labels. The form must be cleared
     * first with clearForm, because accountChoice is reused and an Item can belong to only
     * one form.
     */
    public final void buildAccountsForm() {
        final int size = this.accountIds.size();
        if (size != 1) {
            // Created once and reused. It is left out of the form when only one account exists,
            // but it keeps its earlier rows until the next deleteAll.
            if (this.accountChoice == null) {
                this.accountChoice = new ChoiceGroup(Lang.get("m3"), Choice.EXCLUSIVE);
            }
            // Rows from the previous build are removed before the current ids are appended, so the
            // rows always match the vector.
            this.accountChoice.deleteAll();
            for (int i = 0; i < size; ++i) {
                this.accountChoice.append(displayText((String)this.accountIds.elementAt(i)), null);
            }
            this.form.append(this.accountChoice);
            // Example: with three accounts and selectedAccount 2, removing one leaves size 2, and
            // the index becomes 1. With one account no chooser is built, so no clamp is needed
            // here.
            if (this.selectedAccount >= size) {
                this.selectedAccount = size - 1;
            }
            this.accountChoice.setSelectedIndex(this.selectedAccount, true);
        }
        // New fields are created on every build and filled from the values saved by readAccounts
        // or show, not from the old fields.
        this.field54 = new TextField(Lang.get("V2"), this.value54, 20, TextField.ANY);
        this.field231 = new TextField(Lang.get("B5"), this.value231, 20, TextField.ANY);
        this.field232 = new TextField(Lang.get("v3"), this.value232, 20, TextField.PASSWORD);
        // These arrays are replaced on every build, so readAccounts and itemStateChanged only see
        // the fields that are currently on the form.
        this.idFields = new TextField[size];
        this.passwordFields = new TextField[size];
        for (int j = 0; j < size; ++j) {
            if (size > 1) {
                this.form.append("---");
            }
            // With three accounts the labels get "-1", "-2" and "-3", so the pairs can be told
            // apart. With one account the suffix is empty.
            final String suffix = (size == 1) ? "" : new StringBuffer().append("-").append(j + 1).toString();
            // Ids are numeric and at most 12 digits. Passwords are masked and at most 32
            // characters.
            final TextField idBox = new TextField(new StringBuffer().append(Lang.get("I4")).append(suffix).toString(), (String)this.accountIds.elementAt(j), 12, TextField.NUMERIC);
            final TextField passwordBox = new TextField(new StringBuffer().append(Lang.get("v3")).append(suffix).toString(), (String)this.accountPasswords.elementAt(j), 32, TextField.PASSWORD);
            this.form.append(idBox);
            this.form.append(passwordBox);
            this.idFields[j] = idBox;
            this.passwordFields[j] = passwordBox;
        }
        this.form.append(this.field54);
        this.form.append(this.field231);
        this.form.append(this.field232);
        // Add is offered until the list fills every account slot.
        if (size != this.maxAccounts) {
            this.form.addCommand(this.addAccountCommand);
        }
        // Remove is not offered with a single account, so this command cannot empty the list.
        if (size != 1) {
            this.form.addCommand(this.removeAccountCommand);
        }
        // The password step is offered only when the client is not signed in.
        if (!MessengerClient.isSignedIn()) {
            this.form.addCommand(this.passwordCommand);
        }
    }

    /**
     * Writes every slot, not just the listed ones. Slots at or past the vector size get
     * Flags.emptyValue, so a removed account is also erased from storage. The caller must run
     * readAccounts first so the vectors hold the typed text.
     */
    private void saveAccounts() {
        final int size = this.accountIds.size();
        for (int i = 0; i < this.maxAccounts; ++i) {
            final String id;
            final String password;
            if (i < size) {
                id = (String)this.accountIds.elementAt(i);
                password = (String)this.accountPasswords.elementAt(i);
            }
            else {
                id = (password = Flags.emptyValue);
            }
            Flags.setString(Flags.accountKeys[i * 2], id);
            Flags.setString(Flags.accountKeys[i * 2 + 1], password);
        }
        // This keeps the stored index pointing at an account that exists.
        if (this.selectedAccount >= size) {
            this.selectedAccount = size - 1;
        }
        Flags.setInt(86, this.selectedAccount);
        // The three extra fields are read straight from the form, not from value54, value231 and
        // value232.
        Flags.setString(54, this.field54.getString());
        Flags.setString(231, this.field231.getString());
        Flags.setString(232, this.field232.getString());
    }

    /**
     * Copies field contents back into the vectors before any rebuild, so typed text survives Add
     * and Remove. value54, value231 and value232 are kept the same way.
     */
    void readAccounts() {
        this.accountIds.removeAllElements();
        this.accountPasswords.removeAllElements();
        this.value54 = this.field54.getString();
        this.value231 = this.field231.getString();
        this.value232 = this.field232.getString();
        // The loop is bounded by the field array, because the vectors were just emptied and are
        // now rebuilt from the fields.
        for (int i = 0; i < this.idFields.length; ++i) {
            this.accountIds.addElement(this.idFields[i].getString());
            this.accountPasswords.addElement(this.passwordFields[i].getString());
        }
        // With a single account no chooser is on the form, so the index is 0.
        this.selectedAccount = ((this.accountChoice == null) ? 0 : this.accountChoice.getSelectedIndex());
    }

    /**
     * Keeps each chooser row's text equal to the id being typed into the matching field. It
     * returns early before the first build, and when one account has no chooser on the form.
     */
    public final void itemStateChanged(final Item item) {
        if (this.idFields == null) {
            return;
        }
        final int length = this.idFields.length;
        if (length == 1) {
            return;
        }
        for (int i = 0; i < length; ++i) {
            // Compared by reference: only the id fields from the current build can match.
            if (this.idFields[i] == item) {
                this.accountChoice.set(i, displayText(this.idFields[i].getString()), null);
                break;
            }
        }
    }

    public final void show(final int section) {
        // Items from the previous section and any optional commands are removed before the chosen
        // section adds its own.
        this.clearForm();
        switch (section) {
            case 0: {
                this.accountIds.removeAllElements();
                this.accountPasswords.removeAllElements();
                // i << 1 is the id key of slot i, and the key after it is that slot's password.
                for (int i = 0; i < this.maxAccounts; ++i) {
                    final String id = Flags.getString(Flags.accountKeys[i << 1]);
                    // Slot 0 is always loaded, even if empty, so the list is never empty. Later
                    // slots load only when their id is non-empty, which packs them together.
                    // Example: ids "111", "", "222" load as two accounts, and a later save writes
                    // them to slots 0 and 1.
                    if (i == 0 || id.length() != 0) {
                        this.accountIds.addElement(id);
                        this.accountPasswords.addElement(Flags.getString(Flags.accountKeys[(i << 1) + 1]));
                    }
                }
                this.selectedAccount = Flags.getInt(86);
                this.value54 = Flags.getString(54);
                this.value231 = Flags.getString(231);
                this.value232 = Flags.getString(232);
                this.buildAccountsForm();
                break;
            }
            case 1: {
                this.field1 = new TextField(Lang.get("04"), Flags.getString(1), 32, TextField.ANY);
                this.field2 = new TextField(Lang.get("14"), Flags.getString(2), 5, TextField.NUMERIC);
                (this.choice83 = new ChoiceGroup(Lang.get("t1"), Choice.EXCLUSIVE)).append(Lang.get("a4"), null);
                this.choice83.append(Lang.get("w0"), null);
                this.choice83.append(Lang.get("D"), null);
                // lcdui throws IndexOutOfBoundsException for an index outside the list, so flag 83
                // has to be 0, 1 or 2 here.
                this.choice83.setSelectedIndex(Flags.getInt(83), true);
                (this.choice144 = new ChoiceGroup(Lang.get("u1"), Choice.MULTIPLE)).append(Lang.get("T2"), null);
                this.choice144.append(Lang.get("d1"), null);
                this.choice144.append(Lang.get("G3"), null);
                this.choice144.append(Lang.get("D0"), null);
                this.choice144.append(Lang.get("64"), null);
                this.choice144.append(Lang.get("A5"), null);
                this.choice144.setSelectedIndex(0, Flags.getBool(144));
                // Any non-zero value of flag 64 checks row 1, and OK writes back only 1 or 0. A
                // stored 2, for example, becomes 1.
                if (Flags.getInt(64) == 0) {
                    this.choice144.setSelectedIndex(1, false);
                }
                else {
                    this.choice144.setSelectedIndex(1, true);
                }
                this.choice144.setSelectedIndex(2, Flags.getBool(149));
                this.choice144.setSelectedIndex(3, Flags.getBool(164));
                this.choice144.setSelectedIndex(4, Flags.getBool(139));
                this.choice144.setSelectedIndex(5, Flags.getBool(184));
                (this.choice138 = new ChoiceGroup(new StringBuffer().append(Lang.get("g1")).append("?").toString(), Choice.MULTIPLE)).append(Lang.get("Y4"), null);
                this.choice138.setSelectedIndex(0, Flags.getBool(138));
                // Integer flag 91 is shown as text and limited to two digits. Field13 holds a
                // string flag, limited to four digits.
                this.field91 = new TextField(Lang.get("H3"), String.valueOf(Flags.getInt(91)), 2, TextField.NUMERIC);
                this.field13 = new TextField(Lang.get("C4"), Flags.getString(13), 4, TextField.NUMERIC);
                this.form.append(this.field1);
                this.form.append(this.field2);
                this.form.append(this.choice83);
                this.form.append(this.choice138);
                this.form.append(this.choice144);
                this.form.append(this.field13);
                this.form.append(this.field91);
                break;
            }
            case 2: {
                // With one language there is no chooser, and OK for screen 28 then skips flag 3
                // under the same test.
                if (Lang.languages.length > 1) {
                    this.languageChoice = new ChoiceGroup(Lang.get("I2"), Choice.EXCLUSIVE);
                    for (int j = 0; j < Lang.languages.length; ++j) {
                        // Each row's label is looked up under "lang_" followed by the language
                        // code. The row whose code equals flag 3 is preselected.
                        this.languageChoice.append(Lang.get(new StringBuffer().append("lang_").append(Lang.languages[j]).toString()), null);
                        if (Lang.languages[j].equals(Flags.getString(3))) {
                            this.languageChoice.setSelectedIndex(j, true);
                        }
                    }
                }
                (this.choice129 = new ChoiceGroup(Lang.get("23"), Choice.MULTIPLE)).append(Lang.get("U1"), null);
                this.choice129.setSelectedIndex(0, Flags.getBool(129));
                (this.choice65 = new ChoiceGroup(Lang.get("d4"), Choice.EXCLUSIVE)).append(Lang.get("f4"), null);
                this.choice65.append(Lang.get("e4"), null);
                // Flag 65 must be 0 or 1, the only two rows.
                this.choice65.setSelectedIndex(Flags.getInt(65), true);
                (this.choice136 = new ChoiceGroup(Lang.get("B1"), Choice.MULTIPLE)).append(Lang.get("74"), null);
                this.choice136.append(Lang.get("q2"), null);
                this.choice136.setSelectedIndex(0, Flags.getBool(136));
                this.choice136.setSelectedIndex(1, Flags.getBool(130));
                this.choice136.append(Lang.get("y0"), null);
                this.choice136.setSelectedIndex(2, Flags.getBool(163));
                this.choice136.append(Lang.get("s0"), null);
                this.choice136.setSelectedIndex(3, Flags.getBool(177));
                this.choice136.append(Lang.get("r0"), null);
                this.choice136.setSelectedIndex(4, Flags.getBool(182));
                this.choice136.append(Lang.get("i5"), null);
                this.choice136.setSelectedIndex(5, Flags.getBool(162));
                this.choice136.append(Lang.get("y5"), null);
                this.choice136.setSelectedIndex(6, Flags.getBool(183));
                this.field103 = new TextField(Lang.get("q0"), String.valueOf(Flags.getInt(103)), 2, TextField.NUMERIC);
                (this.choice135 = new ChoiceGroup(Lang.get("m1"), Choice.MULTIPLE)).append(Lang.get("n1"), null);
                this.choice135.setSelectedIndex(0, Flags.getBool(135));
                this.choice135.append(Lang.get("K4"), null);
                this.choice135.setSelectedIndex(1, Flags.getBool(141));
                this.choice135.append(Lang.get("z5"), null);
                this.choice135.setSelectedIndex(2, Flags.getBool(173));
                this.choice135.append(Lang.get("J4"), null);
                this.choice135.setSelectedIndex(3, Flags.getBool(137));
                this.choice135.append(Lang.get("30"), null);
                this.choice135.setSelectedIndex(4, Flags.getBool(142));
                this.choice135.append(Lang.get("C1"), null);
                this.choice135.setSelectedIndex(5, Flags.getBool(133));
                if (this.languageChoice != null) {
                    this.form.append(this.languageChoice);
                }
                this.form.append(this.choice129);
                this.form.append(this.choice136);
                this.form.append(this.field103);
                this.form.append(this.choice65);
                this.form.append(this.choice135);
                break;
            }
            case 3: {
                // Returns early because showMappingList displays its own list, not the form.
                this.showMappingList();
                return;
            }
            case 4: {
                // Flags 70 and 71 are shown through ByteUtil.formatValue and read back through
                // ByteUtil.parseValue at OK.
                this.field70 = new TextField(Lang.get("E1"), ByteUtil.formatValue(Flags.getInt(70)), 6, TextField.ANY);
                this.field71 = new TextField(Lang.get("D1"), ByteUtil.formatValue(Flags.getInt(71)), 6, TextField.ANY);
                // Flag 72 is shown in units of 1024, rounded down. For example, 5000 shows as 4,
                // and OK then stores 4 << 10 = 4096.
                this.field72 = new TextField(Lang.get("x3"), String.valueOf(Flags.getInt(72) / 1024), 4, TextField.NUMERIC);
                this.field6 = new TextField(Lang.get("G1"), Flags.getString(6), 4, TextField.ANY);
                this.form.append(this.field70);
                this.form.append(this.field71);
                this.form.append(this.field72);
                this.form.append(this.field6);
                break;
            }
            case 5: {
                this.choice68 = new ChoiceGroup(Lang.get("i3"), Choice.EXCLUSIVE);
                this.choice68.append(Lang.get("73"), null);
                this.choice68.append(Lang.get("i1"), null);
                this.choice68.append(Lang.get("b4"), null);
                this.choice68.setSelectedIndex(Flags.getInt(68), true);
                this.field5 = new TextField(Lang.get("j3"), Flags.getString(5), 32, TextField.ANY);
                (this.choice66 = new ChoiceGroup(Lang.get("X2"), Choice.EXCLUSIVE)).append(Lang.get("73"), null);
                this.choice66.append(Lang.get("i1"), null);
                this.choice66.append(Lang.get("b4"), null);
                this.choice66.setSelectedIndex(Flags.getInt(66), true);
                this.field4 = new TextField(Lang.get("Y2"), Flags.getString(4), 32, TextField.ANY);
                // The three gauges run 0..10, each showing a flag divided by 10. A stored 57 shows
                // as 5, and OK saves 50.
                this.gauge67 = new Gauge(Lang.get("Q4"), true, 10, Flags.getInt(67) / 10);
                this.gauge69 = new Gauge(Lang.get("Q4"), true, 10, Flags.getInt(69) / 10);
                this.gauge89 = new Gauge(Lang.get("Q4"), true, 10, Flags.getInt(89) / 10);
                this.field16 = new TextField(Lang.get("Y2"), Flags.getString(16), 32, TextField.ANY);
                (this.choice88 = new ChoiceGroup(Lang.get("H4"), Choice.EXCLUSIVE)).append(Lang.get("73"), null);
                this.choice88.append(Lang.get("G4"), null);
                this.choice88.append(Lang.get("i1"), null);
                this.choice88.append(Lang.get("b4"), null);
                this.choice88.setSelectedIndex(Flags.getInt(88), true);
                // The extra choice is built only when flag 88 is non-zero at the time the section
                // opens. The append below applies the same test.
                if (Flags.getInt(88) != 0) {
                    (this.choice167 = new ChoiceGroup(Lang.get("05"), Choice.MULTIPLE)).append(Lang.get("Y4"), null);
                    if (Flags.getBool(167)) {
                        this.choice167.setSelectedIndex(0, true);
                    }
                }
                (this.choice75 = new ChoiceGroup(Lang.get("N4"), Choice.EXCLUSIVE)).append(Lang.get("73"), null);
                this.choice75.append(Lang.get("Y4"), null);
                this.choice75.append(Lang.get("S4"), null);
                this.choice75.setSelectedIndex(Flags.getInt(75), true);
                (this.choice152 = new ChoiceGroup(Lang.get("O4"), Choice.MULTIPLE)).append(Lang.get("Y4"), null);
                this.choice152.setSelectedIndex(0, Flags.getBool(152));
                (this.choice84 = new ChoiceGroup(Lang.get("z3"), Choice.EXCLUSIVE)).append(Lang.get("73"), null);
                this.choice84.append(Lang.get("C3"), null);
                this.choice84.append(Lang.get("D3"), null);
                this.choice84.setSelectedIndex(Flags.getInt(84), true);
                // Items are appended in an order of their own, which differs from the order they
                // were built in. OK reads each one by its field, so the order does not matter
                // there.
                this.form.append(this.choice66);
                this.form.append(this.gauge67);
                this.form.append(this.field4);
                this.form.append(this.choice75);
                this.form.append(this.choice152);
                this.form.append(this.choice68);
                this.form.append(this.gauge69);
                this.form.append(this.field5);
                this.form.append(this.choice88);
                if (Flags.getInt(88) != 0) {
                    this.form.append(this.choice167);
                }
                this.form.append(this.gauge89);
                this.form.append(this.field16);
                this.form.append(this.choice84);
                (this.choice151 = new ChoiceGroup(Lang.get("15"), Choice.MULTIPLE)).append(Lang.get("Y4"), null);
                this.choice151.setSelectedIndex(0, Flags.getBool(151));
                this.form.append(this.choice151);
                break;
            }
            case 6: {
                (this.timeZoneChoice = new ChoiceGroup(Lang.get("B4"), Choice.POPUP)).append(new StringBuffer().append("GMT").append(-12).append(":00").toString(), null);
                for (int k = -11; k <= 13; ++k) {
                    this.timeZoneChoice.append(new StringBuffer().append("GMT").append((k < 0) ? "" : "+").append(k).append(":00").toString(), null);
                }
                this.timeZoneChoice.setSelectedIndex(Flags.getInt(87) + 12, true);
                final int[] timeParts = ByteUtil.splitTime(ByteUtil.currentTime(false));
                this.hourChoice = new ChoiceGroup(Lang.get("P2"), Choice.POPUP);
                final int minutes = timeParts[1];
                final int hour = timeParts[2];
                // The 24 rows differ only in the hour, and every row carries the same minute
                // value, timeParts[1]. Row index equals the hour, so row 20 means hour 20.
                for (int l = 0; l < 24; ++l) {
                    this.hourChoice.append(new StringBuffer().append(l).append(":").append(minutes).toString(), null);
                }
                this.hourChoice.setSelectedIndex(hour, true);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                // The device hour is read once when the section opens, so the
                // offset saved on OK is relative to the device hour at that moment.
                this.currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                this.form.append(this.timeZoneChoice);
                this.form.append(this.hourChoice);
                break;
            }
            case 7: {
                // At most five digits. OK replaces a value above 65534 before storing.
                this.field98 = new TextField(Lang.get("B0"), String.valueOf(Flags.getInt(98)), 5, TextField.NUMERIC);
                (this.choice96 = new ChoiceGroup(Lang.get("C0"), Choice.MULTIPLE)).append(Lang.get("E0"), null);
                this.choice96.append(Lang.get("A0"), null);
                this.choice96.append(Lang.get("x0"), null);
                this.choice96.append(Lang.get("utf8in"), null);
                this.choice96.append(Lang.get("utf8out"), null);
                this.form.append(this.field98);
                this.form.append(this.choice96);
                // Index i of this array is row i. Row 0 reflects whether int flag 96 equals 1, and
                // rows 1..4 are flags 174, 175, 131 and 132. setSelectedFlags needs exactly one
                // entry per row, five here.
                final boolean[] selectedFlags = { false, false, false, false, false };
                if (Flags.getInt(96) == 1) {
                    selectedFlags[0] = true;
                }
                if (Flags.getBool(174)) {
                    selectedFlags[1] = true;
                }
                if (Flags.getBool(175)) {
                    selectedFlags[2] = true;
                }
                if (Flags.getBool(131)) {
                    selectedFlags[3] = true;
                }
                if (Flags.getBool(132)) {
                    selectedFlags[4] = true;
                }
                this.choice96.setSelectedFlags(selectedFlags);
                break;
            }
            case 10: {
                // Flag 99 is a number of minutes, up to three digits. OK multiplies it by 60000 to
                // set Scheduler.intervalMs.
                this.field99 = new TextField(Lang.get("s5"), String.valueOf(Flags.getInt(99)), 3, TextField.NUMERIC);
                (this.choice154 = new ChoiceGroup(null, Choice.MULTIPLE)).append(Lang.get("p5"), null);
                this.choice154.append(Lang.get("q5"), null);
                this.choice154.append(Lang.get("r5"), null);
                this.choice154.setSelectedIndex(0, Flags.getBool(154));
                this.choice154.setSelectedIndex(1, Flags.getBool(155));
                this.choice154.setSelectedIndex(2, Flags.getBool(156));
                this.form.append(this.choice154);
                this.form.append(this.field99);
                break;
            }
            case 8: {
                this.choice76 = new ChoiceGroup(Lang.get("E"), Choice.EXCLUSIVE);
                this.choice76.append(Lang.get("G"), null);
                this.choice76.append(Lang.get("H"), null);
                this.choice76.append(Lang.get("I"), null);
                this.choice76.setSelectedIndex(Flags.getInt(76), true);
                // Two numeric fields of five digits and one masked field. OK for screen 54 stores
                // all of them back as strings.
                this.field8 = new TextField(Lang.get("J"), Flags.getString(8), 32, TextField.ANY);
                this.field9 = new TextField(Lang.get("K"), Flags.getString(9), 5, TextField.NUMERIC);
                this.field11 = new TextField(Lang.get("L"), Flags.getString(11), 32, TextField.ANY);
                this.field12 = new TextField(Lang.get("M"), Flags.getString(12), 32, TextField.PASSWORD);
                this.field10 = new TextField(Lang.get("N"), Flags.getString(10), 5, TextField.NUMERIC);
                this.form.append(this.choice76);
                this.form.append(this.field8);
                this.form.append(this.field9);
                this.form.append(this.field11);
                this.form.append(this.field12);
                this.form.append(this.field10);
                break;
            }
            case 9: {
                // Three free-text fields of up to 255 characters, plus an unlabelled multiple
                // choice for flags 153 and 157.
                this.field18 = new TextField(Lang.get("k5"), Flags.getString(18), 255, TextField.ANY);
                this.field20 = new TextField(Lang.get("l5"), Flags.getString(20), 255, TextField.ANY);
                this.choice153 = new ChoiceGroup(null, Choice.MULTIPLE);
                this.field19 = new TextField(Lang.get("m5"), Flags.getString(19), 255, TextField.ANY);
                this.choice153.append(Lang.get("j5"), null);
                this.choice153.append(Lang.get("n5"), null);
                this.choice153.setSelectedIndex(0, Flags.getBool(153));
                this.choice153.setSelectedIndex(1, Flags.getBool(157));
                this.form.append(this.field18);
                this.form.append(this.field20);
                this.form.append(this.field19);
                this.form.append(this.choice153);
                break;
            }
        }
        // Displays the form of the instance held in Flags.settingsScreen, so this call shows this
        // form only when that field refers to this object.
        MIP.display.setCurrent(Flags.settingsScreen.form);
    }

    /**
     * The branches are tested in order. The password-step commands come first, then the two lists,
     * and only then Back and OK for the form. OK and Back are shared with the lists, so this order
     * decides which action runs.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Replaces the form content with a password entry and removes OK. Submit is offered only
        // when the client is not signed in.
        if (command == this.passwordCommand) {
            this.clearForm();
            // Both inputs take at most 8 characters. Only the password field is appended here.
            this.passwordField = new TextField(Lang.get("v3"), "", 8, TextField.PASSWORD);
            this.codeField = new TextField(Lang.get("G5"), "", 8, TextField.ANY);
            this.form.removeCommand(this.okCommand);
            this.form.append(this.passwordField);
            if (!MessengerClient.isSignedIn()) {
                this.form.addCommand(this.submitCommand);
            }
            return;
        }
        if (command == this.submitCommand) {
            // Appends a status line, then passes the typed password to
            // MessengerClient.startSession.
            this.form.append(Lang.get("R4"));
            MessengerClient.startSession(this.passwordField.getString());
            return;
        }
        if (command == this.sendCommand) {
            try {
                this.form.append(Lang.get("R4"));
                final String password = this.passwordField.getString();
                final String code = this.codeField.getString();
                // With an empty code, nothing is sent after the status line is appended.
                if (code.length() == 0) {
                    return;
                }
                final byte[] passwordBytes = ByteUtil.toBytes(password);
                // The code is upper-cased before conversion, so "ab12" and "AB12" send the same
                // bytes.
                final byte[] codeBytes = ByteUtil.toBytes(code.toUpperCase());
                // The packet has two parts. The first runs to the end of the fixed dword at offset and
                // is 55 bytes plus the password. The second is a 4-byte header plus the code.
                // Example: a 5-byte password and a 6-byte code give 60 + 10 = 70 bytes.
                final int firstLength = 55 + passwordBytes.length;
                final int secondLength = 4 + codeBytes.length;
                final byte[] packet = new byte[firstLength + secondLength];
                ByteUtil.putWord(packet, 0, 1);
                // The length stored at offset 2 leaves out the first 4 bytes. A 5-byte password
                // gives 60 - 4 = 56.
                ByteUtil.putWord(packet, 2, firstLength - 4);
                ByteUtil.putDWord(packet, 4, 0L);
                ByteUtil.putWord(packet, 8, 10240);
                ByteUtil.putWord(packet, 10, 0);
                ByteUtil.putDWord(packet, 12, 0L);
                ByteUtil.putDWord(packet, 16, 0L);
                ByteUtil.putDWord(packet, 20, 0L);
                ByteUtil.putDWord(packet, 24, 0L);
                ByteUtil.putDWord(packet, 28, 0L);
                ByteUtil.putDWord(packet, 32, 0L);
                ByteUtil.putDWord(packet, 36, 0L);
                ByteUtil.putDWord(packet, 40, 0L);
                // length-prefixed, zero-terminated password
                ByteUtil.writeIntOrdered(packet, 44, passwordBytes.length + 1, false);
                System.arraycopy(passwordBytes, 0, packet, 46, passwordBytes.length);
                // offset points at the terminator, which is 51 for a 5-byte password.
                int offset = 44 + (2 + passwordBytes.length);
                ByteUtil.putByte(packet, offset, 0);
                offset++;
                ByteUtil.putDWord(packet, offset, 0L);
                offset += 4;
                ByteUtil.putDWord(packet, offset, -486080512L);
                offset += 4;
                // The second part starts at firstLength, 60 in the example. It holds a word 9,
                // then the code length at offset 62 (6 for a 6-byte code), and the code bytes from
                // 64 up to the end at 70.
                ByteUtil.putWord(packet, offset, 9);
                ByteUtil.writeIntOrdered(packet, offset + 2, secondLength - 4, true);
                offset += 4;
                System.arraycopy(codeBytes, 0, packet, offset, codeBytes.length);
                // A send failure is turned into ProtocolException(231, 0). The outer catch then
                // prints its message, so no exception leaves commandAction.
                try {
                    MessengerClient.transport.send(new Frame(23, 4, 4L, new byte[0], packet));
                }
                catch (Exception ex) {
                    throw new ProtocolException(231, 0);
                }
            }
            catch (Exception ex2) {
                System.out.println(ex2.getMessage());
            }
            return;
        }
        if (command == null && displayable == null) {
            Flags.setString(17, ((TextBox)null).getString());
            Flags.save();
            Flags.settingsScreen = null;
            ExportItems.close();
            return;
        }
        // mappingList is IMPLICIT, so picking a row arrives as List.SELECT_COMMAND.
        if (displayable == this.mappingList) {
            if (command == List.SELECT_COMMAND) {
                // The value list is rebuilt on each visit. It is marked to match the selected
                // row's current flag, and a code not in valueCodes leaves no row marked by this
                // loop.
                while (this.valueList.size() != 0) {
                    this.valueList.delete(0);
                }
                for (int i = 0; i < this.valueLabels.length; ++i) {
                    this.valueList.append(Lang.get(this.valueLabels[i]), null);
                }
                this.valueList.addCommand(this.okCommand);
                this.valueList.addCommand(this.backCommand);
                final int value = Flags.getInt(this.mappingFlags[this.mappingList.getSelectedIndex()]);
                for (int j = 0; j < this.valueCodes.length; ++j) {
                    if (this.valueCodes[j] == value) {
                        this.valueList.setSelectedIndex(j, true);
                        break;
                    }
                }
                MIP.display.setCurrent(this.valueList);
                return;
            }
            // OK on the mapping list only saves and returns to the menu. Each value was already
            // set in Flags when its valueList OK ran.
            if (command == this.okCommand) {
                Flags.save();
                MainScreen.showMenu(2, ExportItems.currentView());
                return;
            }
        }
        if (displayable == this.valueList) {
            if (command == this.okCommand) {
                // Stores the code of the chosen value row into the flag of the mapping row that is
                // still selected. Example: mapping row 1 (flag 79) with value row 3 stores 8. Back
                // skips the store, but both paths redraw mappingList.
                Flags.setInt(this.mappingFlags[this.mappingList.getSelectedIndex()], this.valueCodes[this.valueList.getSelectedIndex()]);
            }
            this.showMappingList();
            return;
        }
        if (command == this.backCommand) {
            // Back on any other displayable does nothing here. valueList was already handled
            // above.
            if (displayable == this.form || displayable == this.mappingList) {
                MainScreen.showMenu(2, ExportItems.currentView());
            }
        }
        else if (command == this.okCommand) {
            // Each case reads the items built by one show section: 26 is section 0, 27 is 1, 28 is
            // 2, 30 is 4, 31 is 7, 32 is 6, 46 is 5, 53 is 9, 54 is 8 and 70 is 10. The screen
            // number must therefore belong to the section last shown, or the items it reads were
            // never built.
            switch (MainScreen.currentScreen) {
                case 26: {
                    // readAccounts copies the field text into the vectors, which saveAccounts then
                    // writes out.
                    this.readAccounts();
                    this.saveAccounts();
                    break;
                }
                case 27: {
                    Flags.setString(1, this.field1.getString());
                    Flags.setString(2, this.field2.getString());
                    Flags.setInt(83, this.choice83.getSelectedIndex());
                    Flags.setBool(138, this.choice138.isSelected(0));
                    // Flag 13 is stored as text, but it passes through readNumber, so the text is
                    // normalised. For example, "0042" is saved as "42".
                    Flags.setString(13, String.valueOf(readNumber(this.field13, Integer.parseInt(Flags.getString(13)))));
                    Flags.setBool(144, this.choice144.isSelected(0));
                    if (this.choice144.isSelected(1)) {
                        Flags.setInt(64, 1);
                    }
                    else {
                        Flags.setInt(64, 0);
                    }
                    Flags.setBool(149, this.choice144.isSelected(2));
                    Flags.setBool(164, this.choice144.isSelected(3));
                    Flags.setBool(139, this.choice144.isSelected(4));
                    Flags.setBool(184, this.choice144.isSelected(5));
                    // An empty numeric field keeps the stored value.
                    Flags.setInt(91, readNumber(this.field91, Flags.getInt(91)));
                    break;
                }
                case 32: {
                    // Row index back to a zone offset. Row 15, for example, gives +3.
                    final int zone = this.timeZoneChoice.getSelectedIndex() - 12;
                    Flags.setInt(87, zone);
                    // Converts the chosen local hour back to GMT and wraps it into 0..23. Example:
                    // zone -5 and hour row 22 give 27, which becomes 3.
                    int hour = this.hourChoice.getSelectedIndex() - zone;
                    if (hour < 0) {
                        hour += 24;
                    }
                    if (hour >= 24) {
                        hour -= 24;
                    }
                    // offset from the device hour, folded into -12..11
                    int offset;
                    // Example: zone +3 and hour row 20 give hour = 17. With a device hour of 2 the
                    // raw offset is 15, which becomes -9.
                    for (offset = hour - this.currentHour; offset >= 12; offset -= 24) {}
                    for (; offset < -12; offset += 24) {}
                    Flags.setInt(90, offset);
                    break;
                }
                case 28: {
                    // Same test as in show, so languageChoice is read only when it was built.
                    if (Lang.languages.length > 1) {
                        Flags.setString(3, Lang.languages[this.languageChoice.getSelectedIndex()]);
                    }
                    Flags.setBool(129, this.choice129.isSelected(0));
                    // The new values are read before anything is stored, so they can be compared
                    // with the snapshots taken in the constructor.
                    final int newFlag65 = this.choice65.getSelectedIndex();
                    final boolean newFlag130 = this.choice136.isSelected(1);
                    final boolean newFlag136 = this.choice136.isSelected(0);
                    Flags.setInt(65, newFlag65);
                    Flags.setBool(130, newFlag130);
                    Flags.setBool(163, this.choice136.isSelected(2));
                    Flags.setBool(177, this.choice136.isSelected(3));
                    Flags.setBool(182, this.choice136.isSelected(4));
                    Flags.setBool(162, this.choice136.isSelected(5));
                    Flags.setBool(183, this.choice136.isSelected(6));
                    Flags.setInt(103, readNumber(this.field103, Flags.getInt(103)));
                    Flags.setBool(135, this.choice135.isSelected(0));
                    Flags.setBool(141, this.choice135.isSelected(1));
                    Flags.setBool(173, this.choice135.isSelected(2));
                    Flags.setBool(137, this.choice135.isSelected(3));
                    Flags.setBool(142, this.choice135.isSelected(4));
                    Flags.setBool(133, this.choice135.isSelected(5));
                    Flags.setBool(136, newFlag136);
                    // An update is marked as needed when either of the two compared options
                    // changed.
                    ExportItems.setUpdateNeeded(newFlag136 != this.oldFlag136 || newFlag130 != this.oldFlag130);
                    // Compares the snapshot with the value just stored. Flag 148 is set here only
                    // when the language changed, and this code never clears it.
                    if (!this.oldLanguage.equals(Flags.getString(3))) {
                        Flags.setBool(148, true);
                    }
                    break;
                }
                case 31: {
                    // An entry above 65534 is replaced by "8" before it is read, so 70000, for
                    // example, is stored as 8.
                    if (readNumber(this.field98, Flags.getInt(98)) > 65534) {
                        this.field98.setString("8");
                    }
                    // This is computed before the store below, so it is true only when the value
                    // did not change. It is passed to MessengerClient.sendStatus.
                    final boolean unchanged = Flags.getInt(98) == readNumber(this.field98, Flags.getInt(98));
                    Flags.setInt(98, readNumber(this.field98, Flags.getInt(98)));
                    // Row 0 writes int flag 96 as 1 or 0. Rows 1..4 write flags 174, 175, 131 and
                    // 132, the same rows show reads.
                    if (this.choice96.isSelected(0)) {
                        Flags.setInt(96, 1);
                    }
                    else {
                        Flags.setInt(96, 0);
                    }
                    if (this.choice96.isSelected(1)) {
                        Flags.setBool(174, true);
                    }
                    else {
                        Flags.setBool(174, false);
                    }
                    if (this.choice96.isSelected(2)) {
                        Flags.setBool(175, true);
                    }
                    else {
                        Flags.setBool(175, false);
                    }
                    if (this.choice96.isSelected(3)) {
                        Flags.setBool(131, true);
                    }
                    else {
                        Flags.setBool(131, false);
                    }
                    if (this.choice96.isSelected(4)) {
                        Flags.setBool(132, true);
                    }
                    else {
                        Flags.setBool(132, false);
                    }
                    // The status goes out only when signed in. A fatal error returns before
                    // Flags.save and the navigation below, so the changed values stay unsaved and
                    // the form stays shown.
                    if (MessengerClient.isSignedIn()) {
                        try {
                            MessengerClient.sendStatus(false, unchanged);
                        }
                        catch (ProtocolException ex) {
                            ProtocolException.report(ex);
                            if (ex.isFatal()) {
                                return;
                            }
                        }
                    }
                    break;
                }
                case 30: {
                    // Each value is parsed, stored and then formatted back into the field, so the
                    // field shows the normalised text.
                    Flags.setInt(70, ByteUtil.parseValue(this.field70.getString()));
                    this.field70.setString(ByteUtil.formatValue(Flags.getInt(70)));
                    Flags.setInt(71, ByteUtil.parseValue(this.field71.getString()));
                    this.field71.setString(ByteUtil.formatValue(Flags.getInt(71)));
                    // The field is in units of 1024. The stored value as units is the fallback for
                    // bad input, and the result is shifted back up by 10 bits.
                    Flags.setInt(72, readNumber(this.field72, Flags.getInt(72) / 1024) << 10);
                    Flags.setString(6, this.field6.getString());
                    break;
                }
                case 53: {
                    Flags.setString(18, this.field18.getString());
                    Flags.setString(20, this.field20.getString());
                    Flags.setString(19, this.field19.getString());
                    Flags.setBool(153, this.choice153.isSelected(0));
                    Flags.setBool(157, this.choice153.isSelected(1));
                    break;
                }
                case 70: {
                    Flags.setBool(154, this.choice154.isSelected(0));
                    Flags.setBool(155, this.choice154.isSelected(1));
                    Flags.setBool(156, this.choice154.isSelected(2));
                    Flags.setInt(99, readNumber(this.field99, Flags.getInt(99)));
                    // Minutes to milliseconds. For example, 15 gives 900000.
                    Scheduler.intervalMs = Flags.getInt(99) * 60000;
                    break;
                }
                case 46: {
                    Flags.setInt(66, this.choice66.getSelectedIndex());
                    Flags.setInt(75, this.choice75.getSelectedIndex());
                    Flags.setBool(152, this.choice152.isSelected(0));
                    Flags.setInt(68, this.choice68.getSelectedIndex());
                    // choice167 exists only if flag 88 was non-zero at show time. This test must
                    // therefore read flag 88 before the line below it overwrites it, or a newly chosen
                    // non-zero value would reach a null choice167.
                    if (Flags.getInt(88) != 0) {
                        Flags.setBool(167, this.choice167.isSelected(0));
                    }
                    Flags.setInt(88, this.choice88.getSelectedIndex());
                    Flags.setString(4, this.field4.getString());
                    // Gauge values 0..10 are scaled back by 10, the reverse of the division in
                    // show.
                    Flags.setInt(67, this.gauge67.getValue() * 10);
                    Flags.setString(5, this.field5.getString());
                    Flags.setInt(69, this.gauge69.getValue() * 10);
                    Flags.setString(16, this.field16.getString());
                    Flags.setInt(89, this.gauge89.getValue() * 10);
                    Flags.setInt(84, this.choice84.getSelectedIndex());
                    Flags.setBool(151, this.choice151.isSelected(0));
                    break;
                }
                case 54: {
                    Flags.setInt(76, this.choice76.getSelectedIndex());
                    Flags.setString(8, this.field8.getString());
                    Flags.setString(9, this.field9.getString());
                    Flags.setString(11, this.field11.getString());
                    Flags.setString(12, this.field12.getString());
                    Flags.setString(10, this.field10.getString());
                    break;
                }
            }
            // Runs after every case, including a screen number that matches none of them.
            Flags.save();
            // When signed in, OK also drops this screen and closes. Otherwise it returns to the menu.
            if (MessengerClient.isSignedIn()) {
                Flags.settingsScreen = null;
                ExportItems.close();
            }
            else {
                MainScreen.showMenu(2, ExportItems.currentView());
            }
            return;
        }
        else {
            if (command == this.addAccountCommand) {
                this.readAccounts();
                // Adds a blank pair after the typed text has been saved, so the rebuilt form shows
                // the existing accounts plus an empty one.
                this.accountIds.addElement(Flags.emptyValue);
                this.accountPasswords.addElement(Flags.emptyValue);
                // clearForm must run before buildAccountsForm, which appends the reused
                // chooser again.
                this.clearForm();
                this.buildAccountsForm();
                return;
            }
            if (command == this.removeAccountCommand) {
                this.readAccounts();
                // Lists the ids as they are now, blanks shown as "---". The actual removal waits
                // for the reply that Codec handles below.
                final String[] labels = new String[this.accountIds.size()];
                for (int k = 0; k < labels.length; ++k) {
                    labels[k] = displayText((String)this.accountIds.elementAt(k));
                }
                Codec.showSelection("Q1", labels, this, 1, false);
            }
            else if (Codec.commandKind(command, 1) == 1) {
                // The form fields still hold the latest text, so they are copied back before the
                // removal and rebuild.
                this.readAccounts();
                final int index = Codec.selectedIndex();
                this.accountIds.removeElementAt(index);
                this.accountPasswords.removeElementAt(index);
                this.clearForm();
                this.buildAccountsForm();
                // The selection screen replaced the form, so the rebuilt form is displayed again.
                MIP.display.setCurrent(this.form);
            }
        }
    }

    /**
     * Removes every optional command and all items, keeping Back and giving OK back (the
     * registration's password step removes it). It is called before each rebuild.
     */
    public final void clearForm() {
        // OK comes back after the password step removed it. Adding a command the form already has
        // does nothing.
        this.form.addCommand(this.okCommand);
        this.form.removeCommand(this.addAccountCommand);
        this.form.removeCommand(this.removeAccountCommand);
        this.form.removeCommand(this.passwordCommand);
        this.form.removeCommand(this.submitCommand);
        this.form.removeCommand(this.sendCommand);
        // Deleting every item detaches each one from this form, so the reused accountChoice can be
        // appended again.
        this.form.deleteAll();
    }
}
