/*
 * Checks two static steps of prompt import and export. `addField` gives the prompt header one
 * content column per enabled language and shifts the header blocks chained after it to the right.
 * `writeContentData` fills each row's per-language content cells from the stored prompt content
 * records. Rows saved through `save` are listed in `saved`, and `clean` deletes them by id after
 * each test.
 */
package kd.hr.hrcs.bussiness.service.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

class PromptImportServiceTest {

    /**
     * Holds one {entity name, saved id} pair per row saved by `save`, in save order. `clean` walks
     * this list after each test.
     */
    private final List<Object[]> saved = new ArrayList<>();

    /**
     * Builds an empty object of the entity and sets fields from alternating name/value arguments.
     * It then saves the object, records the entity and id for cleanup, and returns the id. For
     * example, `save("hrcs_prompt", "number", "PIS-1")` sets only `number`. An odd-length argument
     * list fails on the missing last value.
     */
    private Object save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    @AfterEach
    void clean() {
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    @Test
    void promptHeadersGetOneContentColumnPerLanguageAndTheBlocksAfterMoveRight() {
        // The expected column count follows whatever languages the environment has enabled, not a
        // fixed number.
        int languages = new InteServiceImpl().getEnabledLang().size();
        ExportHeaderWriterFormat prompt = new ExportHeaderWriterFormat("hrcs_prompt", 0);
        // This block is chained after the prompt header and starts at column 4. With three enabled
        // languages it is expected to move to column 7.
        ExportHeaderWriterFormat next = new ExportHeaderWriterFormat("hrcs_other", 4);
        prompt.getNext().add(next);
        // This header belongs to another entity and sits in the same list. It is expected to gain
        // no fields, so only `hrcs_prompt` headers get content columns.
        ExportHeaderWriterFormat other = new ExportHeaderWriterFormat("hrcs_other", 0);

        PromptImportService.addField(List.of(prompt, other));

        assertEquals(languages, prompt.getFields().size());
        // Each column is named "promptcontent." plus the language number, in the order
        // `getEnabledLang` returns, and gets input type "varchar".
        String first = "promptcontent." + new InteServiceImpl().getEnabledLang().get(0).getNumber();
        assertEquals(first, prompt.getFields().get(0));
        assertEquals("varchar", prompt.getProperties().get(first).get("InputType"));
        assertEquals(4 + languages, next.getStartColNumber());
        assertEquals(0, other.getFields().size());
    }

    /**
     * Builds one import row as a map from column index to cell. Column 0 carries the prompt number
     * under key "number". Columns 1 onwards carry the given keys with no "val", left for
     * `writeContentData` to fill.
     */
    private static Map<Integer, Map<String, Object>> row(String number, String... keys) {
        Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
        Map<String, Object> numberCell = new HashMap<>();
        numberCell.put("key", "number");
        numberCell.put("val", number);
        row.put(0, numberCell);
        for (int i = 0; i < keys.length; i++) {
            Map<String, Object> cell = new HashMap<>();
            cell.put("key", keys[i]);
            row.put(i + 1, cell);
        }
        return row;
    }

    @Test
    void contentCellsAreFilledPerLanguageFromTheStoredContent() {
        List<EnabledLang> langs = new InteServiceImpl().getEnabledLang();
        String lang = langs.get(0).getNumber();
        // Saves a language record numbered after the first enabled language, so the content record
        // below can point to it as its locale.
        Object locale = save("inte_language", "number", lang);
        Object prompt = save("hrcs_prompt", "number", "PIS-1");
        // Only PIS-1 gets stored content; PIS-2 is saved with none.
        save("hrcs_promptcontent", "prompt", prompt, "locale", locale, "promptcontent", "<p>hello</p>");
        save("hrcs_prompt", "number", "PIS-2");
        // The second key names a language that has no stored content, so its cell is expected to
        // get an explicit null "val".
        Map<Integer, Map<String, Object>> withContent = row("PIS-1", "promptcontent." + lang, "promptcontent.xx_XX");
        Map<Integer, Map<String, Object>> withoutContent = row("PIS-2", "promptcontent." + lang);

        PromptImportService.writeContentData(List.of(withContent, withoutContent));

        assertEquals("<p>hello</p>", withContent.get(1).get("val"));
        assertNull(withContent.get(2).get("val"));
        // A prompt with no content records at all leaves its cells without a "val" key. A prompt
        // with content but not for that language instead gets a null "val".
        assertEquals(false, withoutContent.get(1).containsKey("val"));
    }
}
