/*
 * Runs user searches and user info lookups through ListTask and shows what comes back. A search
 * instance takes its fields from a form that is built once and shared by all instances, and
 * onResults lists the records in one shared result view. Picking a row stores the record in the
 * newest instance's data and opens menu 14. A lookup instance passes each record, or null when
 * none came, to Codec.addProfile. Static state (the newest instance, the last search fields and
 * the results) ties the instances together.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import mip.MIP;

/**
 * User search and user info lookups. A record of the server is 37 fields joined by tabs (1 nick,
 * 2 first name, 3 last name, 4 email, 5 "1" when online, 36 id). A lookup instance shows what it
 * gets as user info; a search instance shows the records as a list to pick from.
 */
public final class Profiles {
    private static final int FIELD_COUNT = 37;

    /** The record picked in the search results (menu 14 acts on it). */
    public String data;

    private static Profiles instance;
    private static String[] lastFields;
    private static Vector results = new Vector();
    private static Form form;
    private static TextField[] inputs;
    private static final Command searchCommand = new Command(Lang.get("d2"), Command.OK, 1);

    /** The search results list; Codec.reset gives it the colours again. */
    static ItemScreen resultView;

    private final boolean lookup;

    public Profiles(boolean lookup) {
        this.lookup = lookup;
        // the record picked earlier stays available while a lookup runs
        if (instance != null) {
            this.data = instance.data;
        }
        instance = this;
    }

    /** The instance made last. */
    public static Profiles instance() {
        return instance;
    }

    /** 2: the search form (id, nick, first name, last name, email). */
    public void open(int what) {
        // Any other value does nothing.
        if (what != 2) {
            return;
        }
        if (form == null) {
            form = new Form(Lang.get("O0"));
            inputs = new TextField[] {
                new TextField(Lang.get("u6"), "", 16, TextField.NUMERIC),
                new TextField(Lang.get("k6"), "", 64, TextField.ANY),
                new TextField(Lang.get("f6"), "", 64, TextField.ANY),
                new TextField(Lang.get("l6"), "", 64, TextField.ANY),
                new TextField(Lang.get("e6"), "", 64, TextField.EMAILADDR)
            };
            for (int i = 0; i < inputs.length; i++) {
                form.append(inputs[i]);
            }
            form.addCommand(searchCommand);
            form.addCommand(Codec.backCommand);
        }
        // The listener is set again on each call, so searches from the shared form go to the
        // instance that opened it last.
        final Profiles owner = this;
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command == searchCommand) {
                    String[] fields = new String[inputs.length];
                    boolean any = false;
                    for (int i = 0; i < fields.length; i++) {
                        // Fields are trimmed, and the search starts only when at least one is
                        // non-empty; when all are empty the form stays as it is.
                        fields[i] = inputs[i].getString().trim();
                        any = any || fields[i].length() > 0;
                    }
                    if (any) {
                        owner.search(fields);
                    }
                } else {
                    ExportItems.goBack();
                }
            }
        });
        MIP.display.setCurrent(form);
    }

    /** Runs the last search again (the search form when there was none). */
    public static void refresh() {
        // A new search instance is used, so the refreshed results are listed rather than passed on
        // as user info.
        Profiles profiles = new Profiles(false);
        if (lastFields == null) {
            profiles.open(2);
        } else {
            profiles.search(lastFields);
        }
    }

    /** The fields of a record; always at least 37 of them. */
    public static String[] parse(String data) {
        Vector parts = new Vector();
        if (data != null) {
            int start = 0;
            int tab;
            while ((tab = data.indexOf('\t', start)) >= 0) {
                parts.addElement(data.substring(start, tab));
                start = tab + 1;
            }
            parts.addElement(data.substring(start));
        }
        // Missing fields are padded with "" up to 37, so indexes such as 36 are always valid. For
        // example, "a\tb" gives "a", "b" and 35 empty strings, null gives 37 empty strings, and
        // extra fields are kept.
        String[] fields = new String[Math.max(FIELD_COUNT, parts.size())];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = i < parts.size() ? (String)parts.elementAt(i) : "";
        }
        return fields;
    }

    /** The server's answer: records as tab-joined strings. */
    public void onResults(Vector records) {
        if (this.lookup) {
            // With no records, addProfile is still called once, with null.
            if (records == null || records.size() == 0) {
                Codec.addProfile(null);
                return;
            }
            for (int i = 0; i < records.size(); i++) {
                Codec.addProfile(parse((String)records.elementAt(i)));
            }
            return;
        }
        if (records == null || records.size() == 0) {
            Alert alert = new Alert(Lang.get("O0"), Lang.get("Y"), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            // With no records an alert is shown, followed by the search form, or by the current
            // view when the form was never built.
            MIP.display.setCurrent(alert, form != null ? form : ExportItems.currentView());
            return;
        }
        // ResultView reads this shared vector on every fill, so replacing it here changes what the
        // view shows.
        results = records;
        if (resultView == null) {
            // The view is built and skinned once, then reused for each search with its caption,
            // items, layout and selection reset.
            resultView = new ResultView();
            Codec.applySkin(resultView);
        }
        resultView.setCaption(Lang.get("O0") + " (" + records.size() + ")");
        resultView.items = null;
        resultView.setLayout(0);
        resultView.setSelectedIndex(0);
        resultView.rebuild();
        MIP.setState(27);
        ItemScreen.setHeader("J0", "H0");
        resultView.show(MIP.display);
    }

    private void search(String[] fields) {
        lastFields = fields;
        Dispatcher.start(new ListTask(this, fields));
    }

    private static final class ResultView extends ItemScreen {
        ResultView() {
            super(null);
        }

        protected int getItemCount() {
            return results.size();
        }

        protected void fillItem(int index, ItemInfo info) {
            Vector rows = results;
            if (index < 0 || index >= rows.size()) {
                return;
            }
            String[] fields = parse((String)rows.elementAt(index));
            // Each row shows the nick, or the id when the nick is empty, then first and last name
            // in brackets when either is set. A field 5 of "1" picks the online icon; anything
            // else gives forStatus(-1).
            StringBuffer text = new StringBuffer(fields[1].length() > 0 ? fields[1] : fields[36]);
            String name = (fields[2] + " " + fields[3]).trim();
            if (name.length() > 0) {
                text.append(" (").append(name).append(')');
            }
            info.text = text.toString();
            info.color = this.getTextColor();
            info.icon = Codec.forStatus("1".equals(fields[5]) ? 0 : -1);
        }

        protected void fire() {
            Vector rows = results;
            int index = this.getSelectedIndex();
            if (index < 0 || index >= rows.size()) {
                return;
            }
            String record = (String)rows.elementAt(index);
            // The record goes to the newest Profiles, which may not be the one that searched; the
            // next Profiles constructed copies it on.
            instance.data = record;
            MainScreen.showMenu(14, this);
        }
    }
}
