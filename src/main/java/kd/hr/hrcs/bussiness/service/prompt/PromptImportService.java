/*
 * Adds one rich-text content column per enabled language to the export headers of the
 * "hrcs_prompt" entity, then fills those columns in template data rows with the content stored for
 * each prompt. addField widens each matching header and shifts the header blocks after it right by
 * the number of inserted columns. writeContentData reads the prompt number from column 0 of each
 * row, loads the matching prompts and their "hrcs_promptcontent" records in two batch queries, and
 * writes each locale's content into the cells whose key starts with "promptcontent.". Those keys
 * are the ones addField creates, so writeContentData only has columns to fill for headers that
 * went through addField.
 */
package kd.hr.hrcs.bussiness.service.prompt;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hrcs.bussiness.servicehelper.prompt.PromptServiceHelper;

public class PromptImportService {

  /**
   * 新增富文本文案导出字段
   *
   * @param headerWriterFormats
   */
  public static void addField(List<ExportHeaderWriterFormat> headerWriterFormats) {
    // The enabled languages are read once; their count is both the number of columns added per
    // header and the shift applied to the following blocks.
    List<EnabledLang> enabledLang = new InteServiceImpl().getEnabledLang();
    for (ExportHeaderWriterFormat headerWriterFormat : headerWriterFormats) {
      if (!"hrcs_prompt".equals(headerWriterFormat.getEnityName())) {
        continue;
      }

      for (EnabledLang lang : enabledLang) {
        // The key carries the language number after the last dot, for example
        // "promptcontent.en_US", which writeContentData splits off again to find the locale.
        String key = "promptcontent." + lang.getNumber();
        headerWriterFormat.getFields().add(key);
        Map<String, Object> property = Maps.newHashMapWithExpectedSize(10);
        property.put("DisplayName",
            ResManager.loadKDString("富文本文案(%s)", "PromptBatchImportPlugin_0", "hrmp-hrcs-formplugin", lang.getName()));
        property.put("InputType", "varchar");
        property.put("PropType", null);
        headerWriterFormat.getProperties().put(key, property);
      }

      // The following blocks move right by the number of inserted columns; with 3 enabled
      // languages, a next block starting at column 10 moves to column 13.
      if (!CollectionUtils.isEmpty(headerWriterFormat.getNext())) {
        headerWriterFormat.getNext()
            .forEach(n -> n.setStartColNumber(n.getStartColNumber() + enabledLang.size()));
      }
    }
  }

  /**
   * 写入富文本文案数据
   *
   * @param tplDataRows
   */
  public static void writeContentData(List<Map<Integer, Map<String, Object>>> tplDataRows) {

    Set<String> promptNumberSet = Sets.newHashSetWithExpectedSize(tplDataRows.size());
    for (Map<Integer, Map<String, Object>> row : tplDataRows) {
      // Column 0 of every row is expected to hold the prompt number under "val".
      Map<String, Object> map = row.get(0);
      promptNumberSet.add((String) map.get("val"));
    }

    DynamicObject[] prompts = PromptServiceHelper.getPrompts(promptNumberSet);
    Set<Long> promptIdSet = Sets.newHashSetWithExpectedSize(prompts.length);
    Map<String, Long> promptIdMap = Maps.newHashMapWithExpectedSize(prompts.length);
    for (DynamicObject prompt : prompts) {
      long id = prompt.getLong("id");
      promptIdSet.add(id);
      promptIdMap.put(prompt.getString("number"), id);
    }

    HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("hrcs_promptcontent");
    DynamicObject[] promptContent = contentHelper.query(
        "promptcontent,contenttext,locale,prompt",
        new QFilter[]{new QFilter("prompt", "in", promptIdSet)});

    Map<Long, List<DynamicObject>> contentGroup = Arrays.stream(promptContent).collect(Collectors.groupingBy(pc -> pc.getLong("prompt")));

    for (Map<Integer, Map<String, Object>> row : tplDataRows) {
      Map<String, Object> numMap = row.get(0);
      String number = (String) numMap.get("val");
      Long id = promptIdMap.get(number);
      // A number with no matching prompt gives a null id, and a prompt with no content records has
      // no group; in both cases get returns null and the row is left unchanged.
      List<DynamicObject> contents = contentGroup.get(id);
      if (contents == null) {
        continue;
      }
      Map<String, String> contentMap = contents.stream().collect(Maps::newHashMap,
          (m, ct) -> m.put(ct.getString("locale.number"), ct.getString("promptcontent")), Map::putAll);
      for (Map.Entry<Integer, Map<String, Object>> entry : row.entrySet()) {
        Map<String, Object> map = entry.getValue();
        String key = (String) map.get("key");
        if (key.startsWith("promptcontent.")) {
          String localeNum = key.substring(key.lastIndexOf(".") + 1);
          // A language with no stored content leaves null in the cell.
          String content = contentMap.get(localeNum);
          map.put("val", content);
        }
      }
    }
  }


}
