/*
 * Builds the dynamic data-permission widgets for a role's dimensions and handles their runtime
 * events. createCustomControlPanel turns each assigned row-type dimension into a title and a
 * content panel, and records every generated key with its descriptor in a controlMap. cacheControl
 * stores that map as the "controlMap" custom parameter. registerProperty, dinamicSetCtrl and the
 * click and change handlers read it back later, so the panel must be built first. All keys end
 * with currentHRbuCaFunc#dimensionGroup#dimId from getControlKey, and later steps switch on the
 * prefix before that suffix, so builders and handlers must use the same prefixes.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.hradmin.HRAdminGroupService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermCommonTreeHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.ot.PermOTLazyTreeCommonHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.sdk.hr.hbp.business.extpoint.permission.role.IRoleDimF7CustomFilterExtPlugin;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowBDDimF7EventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowEnumDimListEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.role.ShowUnlimitedEventArgs;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态控件帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class DynamicControlHelper implements IRoleDimF7CustomFilterExtPlugin {

    private static final Log LOGGER = LogFactory.getLog(DynamicControlHelper.class);

    /**
     * 创建横向flex容器
     *
     * @param key  flex组件id
     * @param grow 弹性布局参数。
     * @return FlexPanelAp
     */
    public static FlexPanelAp createRowFlexPanelAp(String key, Integer grow) {
        // Shortcut for a wrapping row container stretched on the cross axis. The five-argument
        // overload below also sets font size 12 and centred items, so every panel built in this
        // class gets those values unless a caller overrides them.
        return createRowFlexPanelAp(key, grow, "row", "stretch", true);
    }

    /**
     * 创建横向flex容器
     *
     * @param key        flex组件id
     * @param grow       弹性布局参数。
     * @param direction  排列方向
     * @param alignSelf  交叉轴上对齐方式
     * @param isWrap     是否允许换行
     * @return FlexPanelAp
     */
    public static FlexPanelAp createRowFlexPanelAp(String key, Integer grow, String direction, String alignSelf, boolean isWrap) {
        // grow is passed straight through. Callers use 1 for panels that should take the remaining
        // space and 0 for fixed-width parts such as the 200px title panel or the 33px project
        // rows.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        flexPanelAp.setWrap(isWrap);
        flexPanelAp.setDirection(direction);
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf(alignSelf);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /**
     * 创建自定义控件
     *
     * @param control     控件集合
     * @param tempPanel   承载自定义控件的panel控件
     * @param vectorKey   输入框添加
     * @param htmlKey     添加html以支持换行，基础资料类型选择
     * @param viewKey     查看按钮添加
     * @param readonly    是否只读模式
     */
    public static void createCustomControl(Map<String, String> control, FlexPanelAp tempPanel,
                                           String vectorKey, String htmlKey, String viewKey, boolean readonly) {
        // Two ids are generated independently. fakeFieldId names the bordered box that looks like
        // an input field, and it is stored under htmlPanelControlKey in the caller's descriptor.
        // handlePropertyChanged later passes that key, lower-cased, to updateControlMetadata to
        // grey the whole box when the not-limit checkbox is ticked.
        String fakeFieldId = genControlId("fakeField");
        String htmlPanelId = genControlId("htmlPanel");
        control.put("htmlPanelControlKey", fakeFieldId);
        FlexPanelAp htmlPanel = createHtmlAp(htmlKey, htmlPanelId);
        VectorAp vectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);
        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");
        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        // The border and padding are set through anonymous subclasses with instance initialisers.
        // The resulting Style replaces the empty placeholder Style that createManContainer put on
        // the box.
        fakeFieldPanel.setStyle(new Style() {{
            setBorder(new Border() {{
                setLeft("1px_solid_#d9d9d9");
                setRight("1px_solid_#d9d9d9");
                setTop("1px_solid_#d9d9d9");
                setBottom("1px_solid_#d9d9d9");
            }});
            setPadding(new Padding() {{
                setLeft("0px");
                setRight("8px");
            }});
        }});
        // In view mode the box gets the same disabled background variable that
        // handlePropertyChanged applies when not-limit is ticked, so both states look alike.
        if (readonly) {
            fakeFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        // Only the html preview and the search icon go into the box. The html panel grows and the
        // icon has grow 0, so the icon stays pinned at the right edge however long the preview
        // text is.
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(vectorAp);
        // adjustCtrlStyle replaces the target panel's whole Style with one holding only an 8px
        // left padding and turns wrapping off. Any margin or padding set on tempPanel before this
        // call is therefore lost.
        adjustCtrlStyle(tempPanel);
        tempPanel.getItems().add(fakeFieldPanel);
    }

    /**
     * 创建组织分类范围设置控件
     *
     * @param vectorKey   输入框添加
     * @param htmlKey     添加html以支持换行，基础资料类型选择
     * @param viewKey     查看按钮添加
     * @param readonly    是否只读模式
     */
    public static FlexPanelAp createCustomOTControl(String vectorKey, String htmlKey, String viewKey, String item, boolean readonly) {
        // Builds one 33px row for a single structure project: a grey classify label with the
        // project name, the html preview, the search icon and the view icon. Unlike
        // createCustomCommonControl it writes nothing to any descriptor map; addTeamBlockControl
        // records the keys itself.
        String otFakeFieldId = genControlId("orgTeamfakeField");
        FlexPanelAp otFieldPanel = createManContainer(otFakeFieldId);
        otFieldPanel.setBackColor("#FFFFFF");
        otFieldPanel.setRadius("2px");
        // The fixed 33px row height is what the content-panel height formula in
        // addTeamBlockControl is built on.
        otFieldPanel.setHeight(new LocaleString("33px"));
        otFieldPanel.setGrow(0);
        //内容容器
        String fakeFieldId = genControlId("orgTeamfakeField");
        String htmlPanelId = genControlId("orgTeamHtmlPanel");
        FlexPanelAp htmlPanel = createOTHtmlAp(htmlKey, htmlPanelId, item);
        VectorAp adminOrgVectorAp = createVectorAp(vectorKey);
        VectorAp viewVectorAp = createVectorAp(viewKey);
        viewVectorAp.setVisible("");
        viewVectorAp.setfontClass("kdfont kdfont-chakanjichuziliao");
        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {{
            setPadding(new Padding() {{
                setRight("8px");
            }});
            setBorder(new Border() {{
                setTop("1px_solid_#D9D9D9");
                setBottom("1px_solid_#D9D9D9");
                setLeft("1px_solid_#D9D9D9");
                setRight("1px_solid_#D9D9D9");
            }});
        }});
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(adminOrgVectorAp);
        fakeFieldPanel.getItems().add(viewVectorAp);
        otFieldPanel.getItems().add(fakeFieldPanel);
        // The outer row gets a Style whose Margin sets no side, which discards any earlier style
        // on it. Its items are also aligned to the top by this overload.
        adjustCtrlStyle(otFieldPanel, new Style() {{
            setMargin(new Margin() {{
            }});
        }});
        if (readonly) {
            otFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        return otFieldPanel;
    }

    public static FlexPanelAp createCustomCommonControl(Map<String, String> control, String vectorKey, String htmlKey, String viewKey, boolean readonly) {
        // Same 33px layout as createCustomOTControl, without the classify label or view icon; the
        // list and checkbox dimensions use it when dynamic conditions exist. The outer panel id
        // goes into the passed map under htmlPanelControlKey. Callers pass the not-limit map,
        // which is the descriptor handlePropertyChanged reads when greying this row.
        String otFakeFieldId = genControlId("orgTeamfakeField");
        control.put("htmlPanelControlKey", otFakeFieldId);
        FlexPanelAp otFieldPanel = createManContainer(otFakeFieldId);
        otFieldPanel.setBackColor("#FFFFFF");
        otFieldPanel.setRadius("2px");
        otFieldPanel.setHeight(new LocaleString("33px"));
        otFieldPanel.setGrow(0);
        //内容容器
        String fakeFieldId = genControlId("orgTeamfakeField");
        String htmlPanelId = genControlId("orgTeamHtmlPanel");
        FlexPanelAp htmlPanel = createCommonHtmlAp(htmlKey, htmlPanelId);
        VectorAp adminOrgVectorAp = createVectorAp(vectorKey);
        FlexPanelAp fakeFieldPanel = createManContainer(fakeFieldId);
        fakeFieldPanel.setRadius("2px");
        fakeFieldPanel.setStyle(new Style() {{
            setPadding(new Padding() {{
                setRight("8px");
            }});
            setBorder(new Border() {{
                setTop("1px_solid_#D9D9D9");
                setBottom("1px_solid_#D9D9D9");
                setLeft("1px_solid_#D9D9D9");
                setRight("1px_solid_#D9D9D9");
            }});
        }});
        fakeFieldPanel.getItems().add(htmlPanel);
        fakeFieldPanel.getItems().add(adminOrgVectorAp);
        otFieldPanel.getItems().add(fakeFieldPanel);
        adjustCtrlStyle(otFieldPanel, new Style() {{
            setMargin(new Margin() {{
            }});
        }});
        if (readonly) {
            otFieldPanel.setBackColor("var(--disabled-contain-bg)");
        }
        return otFieldPanel;
    }

    private static FlexPanelAp createManContainer(String fakeFieldId) {
        // Every box is a non-wrapping row at full width with grow 1. The empty Style is a
        // placeholder that most callers replace right away.
        FlexPanelAp fakeFieldPanel = createRowFlexPanelAp(fakeFieldId, 1, "row", "stretch", false);
        fakeFieldPanel.setWidth(new LocaleString("100%"));
        Style fakeFieldStyle = new Style();
        fakeFieldPanel.setStyle(fakeFieldStyle);
        return fakeFieldPanel;
    }

    private static void adjustOTCtrlStyle(FlexPanelAp tempPanel) {
        // Turns the content panel into a non-wrapping column with stretched items, so the
        // per-project rows from addTeamBlockControl stack vertically at full width and are spread
        // by space-between.
        tempPanel.setDirection("column");
        tempPanel.setJustifyContent("flex-start");
        tempPanel.setAlignItems("stretch");
        tempPanel.setWrap(false);
    }

    private static void adjustCtrlStyle(FlexPanelAp tempPanel) {
        // Hidden overflow together with no wrapping keeps long selections on a single line. The
        // fresh Style drops any earlier border, margin or padding on the panel.
        tempPanel.setOverflow("hidden");
        tempPanel.setDirection("row");
        tempPanel.setJustifyContent("space-between");
        tempPanel.setWrap(false);
        //设置控件样式
        Style tempPanelStyle = new Style();
        Padding tempPanelPadding = new Padding();
        tempPanelPadding.setLeft("8px");
        tempPanelStyle.setPadding(tempPanelPadding);
        tempPanel.setStyle(tempPanelStyle);
    }

    private static void adjustCtrlStyle(FlexPanelAp tempPanel, Style style) {
        // Variant that installs the caller's Style as given and aligns items to the top, which
        // suits the multi-line team-block rows.
        tempPanel.setOverflow("hidden");
        tempPanel.setDirection("row");
        tempPanel.setJustifyContent("space-between");
        tempPanel.setAlignItems("flex-start");
        tempPanel.setWrap(false);
        //设置控件样式
        tempPanel.setStyle(style);
    }


    /**
     * 创建label控件
     *
     * @param labelKey label控件id
     * @param panelId  label父容器的id
     * @param name     label名称
     * @return AP LabelAp
     */
    private static LabelAp createLabelAp(String labelKey, String panelId, String name) {
        // The label's id and key are both labelKey, and it starts blue with rounded corners.
        // createOTHtmlAp overrides the colour to dark grey right after creating it.
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelKey);
        labelAp.setKey(labelKey);
        labelAp.setName(new LocaleString(name));
        labelAp.setForeColor("#0E5FD8");
        labelAp.setRadius("10px");
        return labelAp;
    }

    private static FlexPanelAp createHtmlAp(String htmlKey, String htmlPanelId) {
        // The Html control starts with an empty hrcs_datapermempty div. At runtime its content is
        // replaced through the Html control that dinamicSetCtrl binds to the html key prefixes,
        // for example by handlePropertyChanged. Grow and shrink 1 let it fill the width left
        // inside the 80% wide panel.
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp = new HtmlAp();
        htmlAp.setGrow(1);
        htmlAp.setShrink(1);
        htmlAp.setKey(htmlKey);
        htmlAp.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(htmlAp);
        return htmlPanel;
    }

    private static FlexPanelAp createOTHtmlAp(String htmlKey, String htmlPanelId, String name) {
        // Builds a two-part row: a fixed classify cell holding the project name, followed by the
        // growing html content area. The label key is generated here, so the caller's htmlKey only
        // names the Html control.
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        String fakeLabelFieldId = genControlId("labelPanel");
        LabelAp labelAp = createLabelAp(fakeLabelFieldId, fakeLabelFieldId, name);
        labelAp.setForeColor("#212121");
        labelAp.setStyle(new Style() {{
            setPadding(new Padding() {{
                setLeft("7px");
                setRight("2px");
            }});
        }});
        labelAp.setTextAlign("right");
        labelAp.setWidth(new LocaleString("122px"));
        // The tooltip text is a localized resource. It explains that this structure supports
        // authorising sub-organisations and what enabling that option means for the role's users.
        LocaleString tips = new LocaleString(ResManager.loadKDString("当前组织架构支持包含下级授权，当开启包含下级时，默认角色下用户有下级组织权限。", "DynamicControlHelper_7", "hrmp-hrcs-business", new Object[0]));
        labelAp.setCtlTips(new Tips() {
            private static final long serialVersionUID = 5254504545237840112L;

            {
                setShowIcon(true);
                setType("text");
                setContent(tips);
            }
        });
        // The classify cell neither grows nor shrinks, so its 122px right-aligned label keeps its
        // width while the html part absorbs resizing. Its right border visually separates the name
        // from the selection.
        FlexPanelAp otClassify = createRowFlexPanelAp(fakeLabelFieldId, 1, "row", "stretch", false);
        otClassify.setGrow(0);
        otClassify.setShrink(0);
        otClassify.setBackColor("#EAEAEA");
        otClassify.setRadius("2px 0px 0px 2px");
        otClassify.setAlignItems("center");
        otClassify.setStyle(new Style() {{
            setBorder(new Border() {{
                setRight("1px_solid_#D9D9D9");
            }});
            setPadding((new Padding() {{
                setRight("7px");
            }}));
        }});
        otClassify.getItems().add(labelAp);
        //内容容器
        FlexPanelAp otContentPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp1 = new HtmlAp();
        htmlAp1.setGrow(1);
        htmlAp1.setShrink(1);
        htmlAp1.setKey(htmlKey);
        htmlAp1.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        otContentPanel.setOverflow("hidden");
        otContentPanel.setStyle(new Style() {{
            setMargin(new Margin() {{
                setRight("5px");
            }});
        }});
        otContentPanel.getItems().add(htmlAp1);

        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(otClassify);
        htmlPanel.getItems().add(otContentPanel);
        return htmlPanel;
    }

    private static FlexPanelAp createCommonHtmlAp(String htmlKey, String htmlPanelId) {
        // Wraps the html placeholder in an inner panel with a 5px right margin and hidden
        // overflow. Unlike createOTHtmlAp there is no classify label, so the preview starts at the
        // left edge.
        FlexPanelAp htmlPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        FlexPanelAp contentPanel = createRowFlexPanelAp(htmlPanelId, 1, "row", "stretch", false);
        HtmlAp htmlAp1 = new HtmlAp();
        htmlAp1.setGrow(1);
        htmlAp1.setShrink(1);
        htmlAp1.setKey(htmlKey);
        htmlAp1.setHtmlContent("<div class='hrcs_datapermempty'></div>");
        contentPanel.setOverflow("hidden");
        contentPanel.setStyle(new Style() {{
            setMargin(new Margin() {{
                setRight("5px");
            }});
        }});
        contentPanel.getItems().add(htmlAp1);
        htmlPanel.setWidth(new LocaleString("80%"));
        htmlPanel.setOverflow("hidden");
        htmlPanel.getItems().add(contentPanel);
        return htmlPanel;
    }

    private static VectorAp createVectorAp(String vectorKey) {
        // Builds a clickable search icon whose key is the vector key. dinamicSetCtrl binds keys
        // with the vector prefixes to a Label that has the plugin as click listener, so clicks
        // reach the plugin carrying this key.
        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(vectorKey);
        vectorAp.setfontClass("kdfont kdfont-sousuo2");
        vectorAp.setGrow(0);
        Style vectorStyle = new Style();
        Margin margin = new Margin();
        margin.setTop("15px");
        Padding padding = new Padding();
        padding.setBottom("4px");
        Border border = new Border();
        vectorStyle.setBorder(border);
        vectorAp.setStyle(vectorStyle);
        vectorAp.setClickable(true);
        return vectorAp;
    }

    public static String genControlId(String key) {
        // The id is key, then a 17-digit timestamp, then a five-digit number taken from a random
        // UUID hash. A hash of 1234567 gives 1234567 % 100000 = 34567; a hash of 42 gives "00042"
        // because of the zero padding. Example shape: fakeField + 17 digits + 5 digits.
        int code = UUID.randomUUID().toString().hashCode();
        if (code < 0) {
            code = -code;
        }
        // A new SimpleDateFormat is created on every call, so no formatter instance is shared
        // between callers; that class keeps mutable state while formatting.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return key + sdf.format(new Date()) + String.format(Locale.ROOT, "%05d", code % 100000);
    }

    private static void createBasedataField(DynamicObject dimension, FlexPanelAp fieldPanel, String basedataId) {
        // Takes the base entity number from the dimension's entitytype reference and appends the
        // resulting multi-select field to the given panel.
        String entityNumber = dimension.getString("entitytype.number");
        FieldAp basedataFieldAp = createBasedataField(entityNumber, basedataId);
        fieldPanel.getItems().add(basedataFieldAp);
    }

    public static FieldAp createBasedataField(String entityNumber, String basedataId) {
        // Builds a multi-select base-data field whose FieldAp and MulBasedataField share
        // basedataId as id and key. The title is hidden because addTitle draws its own label
        // beside it, and grow 1 lets the field take the remaining row width.
        FieldAp basedataFieldAp = new FieldAp();
        basedataFieldAp.setId(basedataId);
        basedataFieldAp.setKey(basedataId);
        basedataFieldAp.setForeColor("#666");
        basedataFieldAp.setLabelDirection("h");
        basedataFieldAp.setGrow(1);
        basedataFieldAp.setFieldStyle(2);
        basedataFieldAp.setStyle(new Style() {{
            setMargin(new Margin() {{
                setLeft("0px");
                setRight("0px");
                setBottom("0px");
                setLeft("0px");
            }});
        }});
        basedataFieldAp.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiJCB7XG5cdGZsZXgtZ3JvdzogMSAhaW1wb3J0YW50O1xufVxuJCA+IGRpdiB7XG4gXHRtYXJnaW4tbGVmdDogMHB4ICFpbXBvcnRhbnQ7XG59XG5cbiJ9");
        // With update events enabled, each selection change raises a property change.
        // handlePropertyChanged recognises the dynbasedata prefix and rebuilds the dimension's
        // values from the new collection.
        basedataFieldAp.setFireUpdEvt(true);
        basedataFieldAp.setShowTitle(false);
        basedataFieldAp.setF7MultipleSelect(true);
        // Fuzzy query is off, so values can only be picked through the F7. The field needs a
        // matching MulBasedataProp with the same name; registerProperty creates one for every
        // descriptor whose controlType is basedataEdit.
        MulBasedataField basedataEdit = new MulBasedataField();
        basedataEdit.setId(basedataId);
        basedataEdit.setKey(basedataId);
        basedataEdit.setOpenFuzzyQuery(false);
        basedataEdit.setBaseEntityId(entityNumber);
        basedataFieldAp.setField(basedataEdit);
        return basedataFieldAp;
    }

    public static void addCheckBoxField(String currentHRbuFunc, DynamicObject dimension, FlexPanelAp fieldPanel, Map<String, Object> controlMap, String dimensionGrp, Map<String, String> selectAllCtrl) {
        // Wrapping is turned on because one checkbox is added per enum entry, and they must flow
        // onto several lines.
        fieldPanel.setWrap(true);
        DynamicObjectCollection coll = dimension.getDynamicObjectCollection("entry");
        String dimensionNumber = dimension.getString("number");
        String dimId = dimension.getString("id");
        // Maps each enum value to its display text. When two entries share a value, the merge
        // function keeps the one met first, because toMap passes the existing value as the merge
        // function's first argument.
        Map<String, String> enumMap = coll.stream().collect(Collectors.toMap(it -> it.getString("value"), it -> it.getString("displayvalue"), (newVal, oldVal) -> newVal));
        // 枚举列表扩展点
        HRPluginProxy<IRoleDimF7CustomFilterExtPlugin> proxy = new HRPluginProxy<>(new DynamicControlHelper(), IRoleDimF7CustomFilterExtPlugin.class, "kd.hr.hrcs.formplugin.web.perm.role.component.CustomCtrlPlugin#beforeF7Select", null);
        ShowEnumDimListEventArgs eventArgs = new ShowEnumDimListEventArgs();
        eventArgs.setCurrentHRbuCaFunc(currentHRbuFunc);
        eventArgs.setDimId(dimId);
        eventArgs.setEnumMap(enumMap);
        List<Map<String, String>> mulEnumMap = proxy.callAfter(e -> {
            e.beforeShowEnumDimList(eventArgs);
            return eventArgs.getReturnMap();
        });
        // The union of keys from every non-null returned map decides the result. If the union is
        // empty, every entry is kept. Otherwise entries missing from it are removed from the
        // dimension's own entry collection. Example: entries 1, 2, 3 and returned maps {1:...} and
        // {3:...} leave only entries 1 and 3.
        Set<String> enumKeyList = Sets.newHashSetWithExpectedSize(16);
        mulEnumMap.stream().filter(Objects::nonNull).forEach(it -> enumKeyList.addAll(it.keySet()));
        if (CollectionUtils.isNotEmpty(enumKeyList)) {
            coll.removeIf(it -> !enumKeyList.contains(it.getString("value")));
        }
        // Checkbox keys are cbx + entry id + # + func#group#dimId, for example cbx77#F#G#9. The
        // cbx prefix makes dinamicSetCtrl bind a FieldEdit, and the stored value field lets
        // handlePropertyChanged add or remove exactly that enum value.
        String controlKey = currentHRbuFunc + "#" + dimensionGrp + "#" + dimId;
        List<String> keyList = Lists.newArrayListWithExpectedSize(coll.size());
        for (DynamicObject dimensionValue : coll) {
            String name = dimensionValue.getString("displayvalue");
            String value = dimensionValue.getString("value");
            long id = dimensionValue.getLong("id");
            String key = "cbx" + id + "#" + controlKey;
            createCheckBoxField(fieldPanel, key, name, null);
            Map<String, String> control = new HashMap<>(16);
            control.put("controlType", "checkBoxField");
            control.put("displayvalue", name);
            control.put("value", value);
            control.put("dimensionNumber", dimensionNumber);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionGroup", dimensionGrp);
            control.put("dimId", dimId);
            control.put("controlId", key);
            controlMap.put(key, control);
            keyList.add(key);
        }

        // The not-limit map receives a JSON list of all checkbox keys of this dimension.
        // handlePropertyChanged parses it to untick and disable, or re-enable, every box when
        // not-limit changes.
        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(keyList));

        // Only a map filled by addSelectAllControl has a controlId. The empty map used when
        // not-limit is suppressed, or for adminorg, is therefore not registered.
        if (selectAllCtrl.containsKey("controlId")) {
            controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
        }
    }

    private static void createCheckBoxField(FlexPanelAp fieldPanel, String key, String name, String fieldWidth) {
        // Field id and key are the same string. That string is also the property name
        // registerProperty gives the BooleanProp, which is how the checkbox binds to a model
        // value.
        FieldAp fieldAp = new FieldAp();
        //设置控件Id
        fieldAp.setKey(key);
        fieldAp.setId(key);
        //设置Fieldap
        String shortName = name;
        // Names longer than 16 characters are cut to their first 14 plus an ellipsis. A
        // 20-character name shows 14 characters followed by ……, and a name of exactly 16
        // characters is kept whole.
        if (name.length() > 16) {
            shortName = (name.substring(0, 14) + "……");
        }
        // A null or empty fieldWidth leaves the width unset. addSelectAllControl passes an empty
        // string and addCheckBoxField passes null, so no checkbox in this class gets an explicit
        // width.
        if (HRStringUtils.isNotEmpty(fieldWidth)) {
            fieldAp.setWidth(new LocaleString(fieldWidth));
        }
        fieldAp.setHeight(new LocaleString("20px"));
        fieldAp.setFieldTextAlign("center");
        //设置复选框字段
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
        checkBoxField.setId(key);
        checkBoxField.setShowStyle(2);
        checkBoxField.setName(new LocaleString(shortName));
        // Checkboxes start unticked. handlePropertyChanged casts the model value to Boolean when
        // the box changes.
        checkBoxField.setDefValue(false);
        fieldAp.setField(checkBoxField);
        fieldAp.setFireUpdEvt(true);
        //设置Fieldap样式
        fieldAp.setLabelDirection(ResManager.loadKDString("水平", "DynamicControlHelper_0", "hrmp-hrcs-business", new Object[0]));
        fieldAp.setName(new LocaleString(shortName));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setBottom("0px");
        style.setMargin(margin);
        fieldAp.setStyle(style);
        fieldAp.setForeColor("#666");
        fieldAp.setFireUpdEvt(true);
        //添加到容器
        fieldPanel.getItems().add(fieldAp);
    }

    public static FlexPanelAp createCustomControlPanel(Map<String, Map<String, Object>> dimInfoMap, List<String> dimAssignedList, LoadCustomControlMetasArgs evt,
                                                       Set<String> entityTypes, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                       Map<String, Set<String>> roleDimRelateDisableMap) {
        // The column panel holding all dimension rows sits inside a row main panel. Both ids
        // derive from the fixed string flexpanelap.
        String parentId = "flexpanelap";
        FlexPanelAp mainPanel = createRowFlexPanelAp(parentId, 1, "row", "stretch", false);
        FlexPanelAp fieldPanel = createRowFlexPanelAp(parentId + "tempPanel", 1, "column", "stretch", false);

        setFieldPanelStyle(fieldPanel);
        //获取info
        List<DynamicObject> dimensionList = loadDimensionData(dimAssignedList);
        // controlMap collects every generated key with its descriptor. Descriptors are string
        // maps, and key lists inside them are stored as JSON strings. The map is stored on the
        // show parameter only after the loop.
        Map<String, Object> controlMap = new HashMap<>(16);
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        //分配功能
        String currentHRbuFunc = (String) formShowParameter.getCustomParam("currentHRbuCaFunc");
        //所分组
        String dimensionGroup = (String) formShowParameter.getCustomParam("dimensionGroup");
        // A viewStatus of "1" marks view mode, in which the builders paint the selection boxes
        // with the disabled background.
        boolean viewStatus = HRStringUtils.equals("1", (String) ((FormShowParameter) evt.getSource()).getCustomParam("viewStatus"));
        //遍历dimension、entityType、生成控件key
        for (DynamicObject dimension : dimensionList) {
            String dimensionNumber = dimension.getString("number");
            String entityNumber = dimension.getString("entitytype.number");
            String dimId = dimension.getString("id");
            String showType = dimension.getString("showtype");
            LOGGER.debug("Create custom control panel with dimensionId: {}, dimensionNumber: {}.", dimId, dimensionNumber);
            // dimInfoMap is keyed by dimension id. A dimension missing from it gets no title,
            // panel or controls, even though it was loaded by number.
            Map<String, Object> dimInfo = dimInfoMap.get(dimId);
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dimInfo)) {
                LOGGER.debug("dimension {} is not exist", dimId);
                continue;
            }
            // control is the base descriptor shared by this dimension's controls. Builders add
            // controlType, controlId and html keys to it, and addTeamBlockControl copies it once
            // per structure project.
            Map<String, String> control = new HashMap<>(16);
            control.put("dimensionGroup", dimensionGroup);
            control.put("currentHRbuCaFunc", currentHRbuFunc);
            control.put("dimensionNumber", dimensionNumber);
            // A missing entity type becomes an empty string. registerProperty then falls back to
            // bos_org, while the click handlers stop with a tip asking for the entity to be
            // configured.
            control.put("entityNumber", Optional.ofNullable(entityNumber).orElse(""));
            control.put("dimId", dimId);
            control.put("dimShowType", showType);
            // panelId is tempPanel + func#group#dimId. The title panel, content panel and warning
            // icon ids all derive from it, so they are unique per dimension within one function
            // and group.
            String panelId = "tempPanel" + getControlKey(control);
            //分配功能+所分组作为k
            //创建控件所在的panel
            FlexPanelAp tempPanel = createRowFlexPanelAp(panelId + "temp", 1, "row", "stretch", false);
            //设置panel的样式
            tempPanel.setStyle(new Style() {{
                setMargin(new Margin() {{
                    setBottom("10px");
                }});
            }});
            //获取名称
            String labelName = dimension.getString("name");
            //获取描述
            String labelDescription = dimension.getString("description");
            FlexPanelAp contentPanel = createRowFlexPanelAp(panelId + "content", 1, "row", "stretch", false);
            contentPanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oOiDjOaZr+minOiJslxuKi9cbi8qKlxuJCB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG7CoC8qKlxuKiDkv67mlLnlvZPliY3lhYPntKBob3ZlcuaViOaenFxuwqAgKi9cbi8qKlxuJDpob3ZlciB7XG7CoMKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiovXG4vKipcbiAqIOS/ruaUueW9k+WJjeWFg+e0oOS4umRpduagh+etvuWtkOWFg+e0oFxuKi9cbi8qKlxuJCA+IGRpdiB7XG7CoGJhY2tncm91bmQ6cmVkO1xuwqB9XG4gKi9cbiQgPiBkaXYgPiBkaXYge1xuICBmb250LXNpemU6IDE0cHggIWltcG9ydGFudDtcbn1cblxuJCA+IGRpdiA+IGRpdiA+IGRpdiB7XG4gIGNvbG9yOiAjMjEyMTIxICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBzcGFuIHtcbiAgbWFyZ2luLXRvcDogMnB4ICFpbXBvcnRhbnQ7XG59XG5cbiQgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYgPiBkaXYuaXRlbXRleHQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufVxuXG4kID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gZGl2ID4gaW5wdXQge1xuICBjb2xvcjogIzIxMjEyMSAhaW1wb3J0YW50O1xufSJ9");
            contentPanel.setStyle(new Style() {{
                setPadding(new Padding() {{
                    setLeft("8px");
                }});
            }});
            // A loadTitle value of "true" suppresses the warning icon: addTitle then receives
            // loadWarn false. Any other value, including absence, shows the icon.
            String notLoadTitle = (String) formShowParameter.getCustomParam("loadTitle");
            FlexPanelAp titlePanel = addTitle(panelId, labelName, labelDescription, !Boolean.TRUE.toString().equals(notLoadTitle));
            //追加全选
            String notSelectAll = (String) formShowParameter.getCustomParam("selectAll");
            Map<String, String> selectAll;
            if (Boolean.TRUE.toString().equals(notSelectAll)) {
                selectAll = Maps.newHashMap();
            } else {
                selectAll = addSelectAllControl(showType, controlMap, currentHRbuFunc, dimensionGroup, dimId, dimensionNumber, contentPanel);
            }
            switch (showType) {
                case "tree":
                    control.put("datasource", dimension.getString("datasource"));
                    //动态控件新增
                    addCustomControl(controlMap, contentPanel, control, selectAll, viewStatus);
                    // addCustomControl stores the bordered box key on the vector descriptor, but
                    // the not-limit handler reads its own descriptor. The key is therefore copied,
                    // lower-cased, onto the cbxnotlimit entry rebuilt here from the same key
                    // format. When that entry does not exist, nothing is copied.
                    String htmlPanelControlKey = control.get("htmlPanelControlKey");
                    if (HRStringUtils.isNotEmpty(htmlPanelControlKey)) {
                        String controlKey = "cbxnotlimit#" + currentHRbuFunc + "#" + dimensionGroup + "#" + dimId;
                        Map<String, String> controlItemMap = (Map<String, String>) controlMap.get(controlKey);
                        if (Objects.nonNull(controlItemMap)) {
                            controlItemMap.put("htmlPanelControlKey", htmlPanelControlKey.toLowerCase(Locale.ROOT));
                        }
                    }
                    break;
                case "list":
                    // Ids of enabled dynamic conditions that apply to this base-data entity or
                    // have applyscope 1 are joined with commas. With no rows the reduce is empty
                    // and the string is "0", which selects the plain multi-select F7 field. Any
                    // matching condition switches to the custom vector and html selector.
                    String dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond")
                                    .load("id", new QFilter[]{new QFilter("applybdtype.fbasedataid", "=", entityNumber).or(new QFilter("applyscope", "=", "1")), new QFilter("enable", "=", "1")}))
                            .map(it -> it.getString("id"))
                            .reduce((acc, item) -> acc + "," + item).orElse("0");
                    if (HRStringUtils.equals("0", dynamicConditionIds)) {
                        //创建基础资料类型
                        createBasedataField(controlMap, currentHRbuFunc, dimension, contentPanel, control, selectAll);
                        break;
                    }
                    String controlKey = getControlKey(control);
                    String vectorKey = "dynabasedatavector#" + controlKey;
                    String htmlKey = "dynabasedatahtml#" + controlKey;
                    String viewKey = "dynabasedataview#" + controlKey;
                    // controlType customControl marks the custom selector. originalControlType
                    // basedataEdit still makes registerProperty register a MulBasedataProp under
                    // the vector key.
                    control.put("controlType", "customControl");
                    control.put("originalControlType", "basedataEdit");
                    control.put("currentHRbuCaFunc", currentHRbuFunc);
                    control.put("htmlControlKey", htmlKey);
                    control.put("controlId", vectorKey);
                    control.put("control", "baseData");
                    controlMap.put(vectorKey, control);
                    // The not-limit map records the vector key as fieldControl.
                    // handlePropertyChanged checks it for the dynabasedatavector prefix to hide
                    // the icon and swap the html to read-only.
                    selectAll.put("fieldControl", vectorKey);
                    controlMap.put(selectAll.get("controlId"), selectAll);
                    FlexPanelAp flexPanelAp = createCustomCommonControl(selectAll, vectorKey, htmlKey, viewKey, viewStatus);
                    contentPanel.getItems().add(flexPanelAp);
                    break;
                case "checkbox":
                    // Enum dimensions have no base-data type, so only conditions with applyscope 1
                    // count here. With none, the native checkbox list is built.
                    dynamicConditionIds = Arrays.stream(new HRBaseServiceHelper("hrcs_dynacond")
                                    .load("id", new QFilter[]{new QFilter("applyscope", "=", "1"), new QFilter("enable", "=", "1")}))
                            .map(it -> it.getString("id"))
                            .reduce((acc, item) -> acc + "," + item).orElse("0");
                    if (HRStringUtils.equals("0", dynamicConditionIds)) {
                        addCheckBoxField(currentHRbuFunc, dimension, contentPanel, controlMap, dimensionGroup, selectAll);
                        break;
                    }
                    controlKey = getControlKey(control);
                    vectorKey = "dynacheckboxvector#" + controlKey;
                    htmlKey = "dynacheckboxhtml#" + controlKey;
                    viewKey = "dynacheckboxview#" + controlKey;
                    control.put("controlType", "customControl");
                    // originalControlType checkBoxField makes registerProperty add a BooleanProp
                    // under the vector key, the same property type the native checkboxes get.
                    control.put("originalControlType", "checkBoxField");
                    control.put("currentHRbuCaFunc", currentHRbuFunc);
                    control.put("htmlControlKey", htmlKey);
                    control.put("controlId", vectorKey);
                    control.put("control", "baseData");
                    controlMap.put(vectorKey, control);
                    selectAll.put("fieldControl", vectorKey);
                    // Unlike the list case, the html key is stored on the not-limit map as well,
                    // because the checkbox branch of handlePropertyChanged reads htmlControl from
                    // it.
                    selectAll.put("htmlControl", htmlKey);
                    controlMap.put(selectAll.get("controlId"), selectAll);
                    flexPanelAp = createCustomCommonControl(selectAll, vectorKey, htmlKey, viewKey, viewStatus);
                    contentPanel.getItems().add(flexPanelAp);
                    break;
                //组织分类区块
                case "teamblock":
                    // Entries in roleDimRelateDisableMap are cut after their first '#'. For
                    // example, 5#hr_entity#org becomes hr_entity#org, the entityType#propkey form
                    // that addTeamBlockControl compares against.
                    Set<String> disableDimSet = roleDimRelateDisableMap.getOrDefault(dimId, new HashSet<>()).stream().map(it -> it.substring(it.indexOf("#") + 1)).collect(Collectors.toSet());
                    LOGGER.info("disableDimSet = {} ", disableDimSet);
                    addTeamBlockControl(currentHRbuFunc, dimId, controlMap, contentPanel, control, selectAll, entityTypes, assignedEntityBuCaFuncMap, viewStatus, disableDimSet);
                    // Team-block content is a column of rows, so the title is aligned to the top
                    // and padded 10px to line up with the first row instead of the vertical
                    // centre.
                    titlePanel.setAlignItems("flex-start !important");
                    titlePanel.setStyle(new Style() {{
                        setPadding(new Padding() {{
                            setTop("10px");
                        }});
                    }});
                    break;
                default:
                    break;
            }

            // The title is added before the content, which places the 200px label column on the
            // left of each dimension row.
            tempPanel.getItems().add(titlePanel);
            tempPanel.getItems().add(contentPanel);
            //追加到panel中
            fieldPanel.getItems().add(tempPanel);
        }
        // cacheControl runs only after every dimension is processed. registerProperty and the
        // click handlers read this same map back from the show parameter.
        cacheControl(evt, controlMap);
        mainPanel.getItems().add(fieldPanel);
        Style mainStyle = new Style();
        Margin mainMargin = new Margin();
        mainMargin.setTop("5px");
        mainMargin.setBottom("5px");
        mainStyle.setMargin(mainMargin);
        mainPanel.setStyle(mainStyle);
        return mainPanel;
    }


    public static FlexPanelAp addTitle(String panelId, String labelName, String labelDescription, boolean loadWarn) {
        // Title panels are 200px wide, do not grow, and are justified to the end, so every
        // dimension name lines up against its content. The warning icon, when present, comes
        // before the label.
        FlexPanelAp titlePanel = createRowFlexPanelAp(panelId + "title", 0, "row", "stretch", false);
        titlePanel.setWidth(new LocaleString("200px"));
        titlePanel.setCustomeStyles("eyJ0eXBlIjowLCJjb250ZW50IjoiwqAvKiogXG4qIOagt+S+i1xuKiDmlK/mjIHljp/nlJ9jc3PmoLflvI/lhpnms5Vcbiog5b2T5YmN5YWD57Sg55qEY2xhc3NOYW1l5L2/55SoIFwiJFwiIOS7o+abv++8jOS4jeaUr+aMgeiHquWumuS5ieWFg+e0oGNsYXNzTmFtZVxuKiDnm67liY3mj5DkvpvkuInkuKrmoLfmnb/vvIzmiZPlvIDms6jph4rljbPlj6/kvb/nlKhcbiog5rOo6YeK5YaF5a655Lya6KKr6L+H5ruk5LiN5bGV56S6XG4qIOWmgumcgOS9v+eUqOW5s+WPsOS4u+mimOiJsu+8jOWPr+S7peS9v+eUqCd0aGVtZUNvbG9yJ+adpeS7o+aMh1xuICovXG4vKipcbiog5b2T5YmN5YWD57Sg6IOM5pmv6aKc6Imy6Lef6ZqP5Li76aKY6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOid0aGVtZUNvbG9yJztcbsKgfVxuKi9cbiR7bWluLXdpZHRoOjIwMHB4fVxuwqAvKipcbiog5L+u5pS55b2T5YmN5YWD57Sg6IOM5pmv6aKc6ImyXG4qL1xuLyoqXG4kIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbsKgLyoqXG4qIOS/ruaUueW9k+WJjeWFg+e0oGhvdmVy5pWI5p6cXG7CoCAqL1xuLyoqXG4kOmhvdmVyIHtcbsKgwqBiYWNrZ3JvdW5kOnJlZDtcbsKgfVxuKi9cbi8qKlxuICog5L+u5pS55b2T5YmN5YWD57Sg5Li6ZGl25qCH562+5a2Q5YWD57SgXG4qL1xuLyoqXG4kID4gZGl2IHtcbsKgYmFja2dyb3VuZDpyZWQ7XG7CoH1cbiAqL1xuIn0=");
        titlePanel.setJustifyContent("flex-end");
        addControlTitle(panelId, labelName, labelDescription, titlePanel, loadWarn);
        //设置field所在的panel样式，此处主要用于调整布局及控制间距
        titlePanel.setAlignItems("center");
        return titlePanel;
    }


    private static Map<String, String> addSelectAllControl(String showType, Map<String, Object> controlMap, String currentHRbuFunc, String dimensionGroup, String dimId, String dimensionNumber, FlexPanelAp titlePanel) {
        // Returns a fresh map in every case, so callers can always write fieldControl into it,
        // even when no checkbox was created.
        Map<String, String> notLimitControl = new HashMap<>(16);
        // Team-block dimensions never get a not-limit checkbox, and adminorg is excluded by the
        // check below. Both cases return an empty map without controlId.
        if (HRStringUtils.equals("teamblock", showType)) {
            return notLimitControl;
        }
        //组织不显示不限
        if (!HRStringUtils.equals("adminorg", dimensionNumber)) {
            notLimitControl.put("currentHRbuCaFunc", currentHRbuFunc);
            notLimitControl.put("controlType", "checkBoxField");
            notLimitControl.put("dimId", dimId);
            notLimitControl.put("displayvalue", ResManager.loadKDString("不限", "DynamicControlHelper_1", "hrmp-hrcs-business", new Object[0]));
            notLimitControl.put("dimensionGroup", dimensionGroup);
            // The not-limit key is cbxnotlimit#func#group#dimId, for example cbxnotlimit#F#G#9.
            // createCustomControlPanel builds the same string to find this map in the tree case.
            String controlKey = getControlKey(notLimitControl);
            String controlId = "cbxnotlimit#" + controlKey;
            notLimitControl.put("controlId", controlId);
            createCheckBoxField(titlePanel, controlId, ResManager.loadKDString("不限", "DynamicControlHelper_1", "hrmp-hrcs-business", new Object[0]), "");
            controlMap.put(controlId, notLimitControl);
        }
        return notLimitControl;
    }

    /**
     * 加载维度数据
     *
     * @param dimNumberList 所有已分配的维度编码集合
     * @return 所有维度信息
     */
    public static List<DynamicObject> loadDimensionData(List<String> dimNumberList) {
        // Loads only dimensions whose number is in the given list and whose authtype is row,
        // including their enum entries, which the checkbox builders read.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", dimNumberList), new QFilter("authtype", "=", "row")};
        DynamicObject[] dimensions = helper.load("number,name,description,showtype,datasource,entitytype,entry.value,entry.displayvalue", filters);
        List<DynamicObject> dimList = new ArrayList<>(Arrays.asList(dimensions));
        // Sorted by showtype in descending string order: "tree" comes before "teamblock" because
        // 'r' follows 'e', then "list", then "checkbox".
        dimList.sort((o1, o2) -> o2.getString("showtype").compareTo(o1.getString("showtype")));
        return dimList;
    }

    /**
     * 添加复制label组件
     *
     * @param id           唯一值
     * @param controlPanel 控件容器
     */
    public static void addLabelControl(String id, FlexPanelAp controlPanel) {
        // Adds "copy", a separator and "delete" labels with keys labelcopy+id, sperator+id and
        // labelremove+id. Only the two keys starting with label get a click listener in
        // dinamicSetCtrl; the separator is never bound.
        LabelAp copyLabelAp = new LabelAp();
        String copyId = "labelcopy" + id;
        copyLabelAp.setId(copyId);
        copyLabelAp.setKey(copyId);
        copyLabelAp.setName(new LocaleString(ResManager.loadKDString("复制", "DynamicControlHelper_2", "hrmp-hrcs-business", new Object[0])));
        copyLabelAp.setWidth(new LocaleString("40px"));
        copyLabelAp.setTextAlign("center");
        copyLabelAp.setFontSize(12);
        copyLabelAp.setClickable(true);
        copyLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(copyLabelAp);

        LabelAp speratorLabelAp = new LabelAp();
        String speratorId = "sperator" + id;
        speratorLabelAp.setId(speratorId);
        speratorLabelAp.setKey(speratorId);
        speratorLabelAp.setName(new LocaleString("|"));
        speratorLabelAp.setWidth(new LocaleString("40px"));
        speratorLabelAp.setTextAlign("center");
        speratorLabelAp.setFontSize(12);
        controlPanel.getItems().add(speratorLabelAp);

        LabelAp removeLabelAp = new LabelAp();
        String removeId = "labelremove" + id;
        removeLabelAp.setId(removeId);
        removeLabelAp.setKey(removeId);
        removeLabelAp.setName(new LocaleString(ResManager.loadKDString("删除", "DynamicControlHelper_3", "hrmp-hrcs-business", new Object[0])));
        removeLabelAp.setWidth(new LocaleString("40px"));
        removeLabelAp.setTextAlign("center");
        removeLabelAp.setFontSize(12);
        removeLabelAp.setClickable(true);
        removeLabelAp.setForeColor("#0E5FD8");
        controlPanel.getItems().add(removeLabelAp);
    }

    private static void setFieldPanelStyle(FlexPanelAp fieldPanel) {
        //该panel样式，此处主要用于调整布局及控制间距
        Style fieldStyle = new Style();
        // The rows' column panel gets a light full border, 10px top and 16px right padding, and
        // rounded corners.
        Border border = new Border();
        String tempStyle = "1px_solid_#e6e8ee";
        border.setLeft(tempStyle);
        border.setRight(tempStyle);
        border.setTop(tempStyle);
        border.setBottom(tempStyle);
        Padding fieldPadding = new Padding();
        fieldPadding.setTop("10px");
        fieldPadding.setRight("16px");
        fieldStyle.setBorder(border);
        fieldStyle.setPadding(fieldPadding);
        fieldPanel.setStyle(fieldStyle);
        fieldPanel.setRadius("2px");
    }

    private static void createBasedataField(Map<String, Object> controlMap, String currentHRbuFunc, DynamicObject dimension, FlexPanelAp contentPanel, Map<String, String> control, Map<String, String> selectAllCtrl) {
        // Native base-data variant: the field key is dynbasedata#func#group#dimId. Its descriptor
        // is marked basedataEdit, so registerProperty registers the MulBasedataProp the field
        // binds to.
        String controlKey = getControlKey(control);
        String basedataId = "dynbasedata#" + controlKey;
        createBasedataField(dimension, contentPanel, basedataId);
        control.put("controlType", "basedataEdit");
        control.put("currentHRbuCaFunc", currentHRbuFunc);
        control.put("controlId", basedataId);
        control.put("control", "baseData");
        controlMap.put(basedataId, control);
        selectAllCtrl.put("fieldControl", basedataId);
        // The not-limit map is registered under its controlId. When that map is empty, its missing
        // controlId becomes the key here.
        controlMap.put(selectAllCtrl.get("controlId"), selectAllCtrl);
    }

    private static void addCustomControl(Map<String, Object> controlMap, FlexPanelAp contentPanel, Map<String, String> control,
                                         Map<String, String> selectAllCtrl, boolean viewStatus) {
        // The view key prefix depends on the datasource: basedata gives basedatadimcustomview#...,
        // anything else gives funcdimcustomview#.... dinamicSetCtrl gives both prefixes a
        // clickable Label.
        String controlKey = getControlKey(control);
        String viewKey = HRStringUtils.equals("basedata", control.get("datasource")) ? "basedatadimcustomview#" + controlKey : "funcdimcustomview#" + controlKey;
        String vectorKey = "customvector#" + controlKey;
        String htmlKey = "customhtml#" + controlKey;
        createCustomControl(control, contentPanel, vectorKey, htmlKey, viewKey, viewStatus);
        control.put("controlType", "customControl");
        control.put("htmlControlKey", htmlKey);
        control.put("controlId", vectorKey);
        // The control value "vector" and the lack of originalControlType mean registerProperty
        // adds no property for this key. The selection lives only in the html preview and the
        // cached data permission.
        control.put("control", "vector");
        // The not-limit map needs both keys: in the tree branch of handlePropertyChanged,
        // fieldControl is hidden and htmlControl gets the read-only content.
        selectAllCtrl.put("fieldControl", vectorKey);
        selectAllCtrl.put("htmlControl", htmlKey);
        controlMap.put(vectorKey, control);
    }


    private static void addTeamBlockControl(String currentHRbuFunc, String dimId, Map<String, Object> controlMap, FlexPanelAp contentPanel, Map<String, String> control,
                                            Map<String, String> selectAllCtrl, Set<String> entityTypes, Map<String, Map<String, String>> assignedEntityBuCaFuncMap, boolean viewStatus,
                                            Set<String> disableDimSet) {
        // Builds one selector row per structure project relevant to this dimension and current
        // function, by way of entity controls, a remote structure lookup and the dimension's
        // organisation classifications.
        String controlKey = getControlKey(control);
        //构造实体维度控制schema
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Loads entity-control records for the given entity types that have an entry for this
        // dimension, with each entry's property key.
        DynamicObject[] entityControls = serviceHelper.load("entitytype.id,entitytype.modeltype,entryentity.dimension,entryentity.propkey",
                new QFilter[]{new QFilter("entitytype", "in", entityTypes), new QFilter("entryentity.dimension", "=", Long.parseLong(dimId))});
        HRBaseServiceHelper dynaFormCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl");
        Map<String, Map<String, List<String>>> structQueryParam = new HashMap<>(16);
        for (DynamicObject entityControl : entityControls) {
            String entityType = entityControl.getString("entitytype.id");
            Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityControl.getString("entitytype.id"));
            // A record counts only when its entity type's map of assigned business functions
            // contains currentHRbuFunc as a value. Records with a missing or empty map are logged
            // and skipped.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(appBuMap) && appBuMap.containsValue(currentHRbuFunc)) {
                // Keeps property keys of entries for this dimension and drops those listed as
                // entityType#propkey in disableDimSet; an empty set keeps all. Duplicates are
                // removed, so two entries with the same key count once.
                List<String> properKeys = entityControl.getDynamicObjectCollection("entryentity").stream().filter(it -> String.valueOf(it.getLong("dimension.id")).equals(dimId)).filter(it -> disableDimSet.isEmpty() || !disableDimSet.contains(entityType + "#" + it.get("propkey"))).map(it -> it.getString("propkey")).distinct().collect(Collectors.toList());
                Map<String, List<String>> properKeyMap = new HashMap<>(16);
                properKeyMap.put("propkey", properKeys);
                String modelType = entityControl.getString("entitytype.modeltype");
                // For dynamic-form and report models, the base-data type numbers configured for
                // those property keys are also looked up and sent as baseDataType.
                if (HRStringUtils.equals("DynamicFormModel", modelType) || HRStringUtils.equals("ReportFormModel", modelType)) {
                    List<String> dataTypes = Arrays.stream(dynaFormCtrl.load("entryentity.propkey,entryentity.bdtype",
                                    new QFilter[]{new QFilter("entitytype.id", "=", entityControl.getString("entitytype.id")), new QFilter("entryentity.propkey", "in", properKeys)}))
                            .flatMap(dyItems -> dyItems.getDynamicObjectCollection("entryentity").stream().filter(dyItem -> properKeys.contains(dyItem.getString("propkey")))).map(dyItem -> dyItem.getString("bdtype.number"))
                            .filter(Objects::nonNull).distinct().collect(Collectors.toList());
                    properKeyMap.put("baseDataType", dataTypes);
                }
                // The request is keyed by entity type number, so two records for the same entity
                // type leave only the later one's property keys.
                structQueryParam.put(entityControl.getString("entitytype.number"), properKeyMap);
            } else {
                LOGGER.debug("Ignore entityCtrl id: {}, entityType: {}, appBuMap: {}, currentHRbuFunc: {}.",
                        entityControl.getPkValue(), entityType, appBuMap, currentHRbuFunc);
            }
        }
        LOGGER.info("Begin query struct project: {}.", structQueryParam);
        // Remote call into the haos service. Each returned map carries a structproject list whose
        // entries have at least id and otclassify.
        List<Map<String, Object>> structProjectsDynamicObjects = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSStructProjectService", "batchQueryStructProConfig", new Object[]{structQueryParam});
        LOGGER.info("Got struct project params: {}, results: {}.", structQueryParam, structProjectsDynamicObjects);
        // This full id set is only logged; the rows built below use the classify-filtered set.
        Set<Long> structProjectIds = structProjectsDynamicObjects.stream().flatMap(it -> ((List<Map<String, Object>>) it.get("structproject")).stream()).map(it -> (Long) it.get("id")).collect(Collectors.toSet());

        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dimdy = dimHelper.loadSingle(dimId);
        // The dimension's org_classify entries limit which projects are shown: a project is kept
        // only when its otclassify is among the fbasedataid_id values. Example: classify ids [10]
        // and projects {id 1, otclassify 10}, {id 2, otclassify 20} keep only project 1.
        DynamicObjectCollection orgClassifyDys = dimdy.getDynamicObjectCollection("org_classify");
        List<Object> orgClassifyIds = orgClassifyDys.stream().map(de -> de.get("fbasedataid_id")).collect(Collectors.toList());//只有取这些otclassify的组织团队
        Set<Long> finalStructProjectIds = new HashSet<>(16);
        for (Map<String, Object> map : structProjectsDynamicObjects) {
            List<Map<String, Object>> structprojectList = (List<Map<String, Object>>) map.get("structproject");
            if (structprojectList != null && structprojectList.size() > 0) {
                for (Map<String, Object> structproject : structprojectList) {
                    if (orgClassifyIds.contains(structproject.get("otclassify"))) {
                        finalStructProjectIds.add((Long) structproject.get("id"));
                    }
                }
            }
        }
        LOGGER.info("维度控权取组织团队分类过滤后的组织架构: {}.", finalStructProjectIds);
        // Projects are loaded by id and ordered by HRAdminGroupService.sorted, so rows appear in
        // that order, not in the remote result's order.
        List<DynamicObject> structProjects = sortStructProjects(finalStructProjectIds);
        List<String> htmlKeyList = new ArrayList<>(structProjects.size());
        List<String> vectorKeyList = new ArrayList<>(structProjects.size());
        List<FlexPanelAp> otFieldPanels = new ArrayList<>(structProjects.size());
        //根据ids动态构建控件
        LOGGER.info("Create custom struct project panel with ids: {}.", structProjectIds);
        for (DynamicObject structProject : structProjects) {
            long structProjectId = structProject.getLong("id");
            String name = structProject.getString("name");
            // Each project gets its own copy of the base descriptor. The keys added below then
            // differ per project while func, group, dimId and entityNumber are shared.
            Map<String, String> newControlMap = new HashMap<>(control);
            String viewKey = "customview#" + controlKey + "#" + structProjectId;
            // Keys end with #structProjectId, for example customteamblock#F#G#9#301.
            // doCustomTeamBlockAction reads the project id back as the text after the last '#'.
            String vectorKey = "customteamblock#" + controlKey + "#" + structProjectId;
            String htmlKey = "customhtmlteamblock#" + controlKey + "#" + structProjectId;
            vectorKeyList.add(vectorKey);
            htmlKeyList.add(htmlKey);
            FlexPanelAp otFiledPanel = createCustomOTControl(vectorKey, htmlKey, viewKey, name, viewStatus);
            otFieldPanels.add(otFiledPanel);
            newControlMap.put("controlType", "customControl");
            newControlMap.put("htmlControlKey", htmlKey);
            newControlMap.put("controlId", vectorKey);
            newControlMap.put("control", "vector");
            //每个contolid与控件绑定关系
            controlMap.put(vectorKey, newControlMap);
        }
        adjustOTCtrlStyle(contentPanel);
        // n rows of 33px with 10px gaps need n*33 + (n-1)*10 = n*43 - 10 pixels; three projects
        // give 119px.
        contentPanel.setHeight(new LocaleString((structProjects.size() * 43 - 10) + "px"));
        contentPanel.setJustifyContent("space-between");
        contentPanel.getItems().addAll(otFieldPanels);
        //添加全选
        selectAllCtrl.put("fieldControl", SerializationUtils.toJsonString(vectorKeyList));
        selectAllCtrl.put("htmlControl", SerializationUtils.toJsonString(htmlKeyList));
    }

    private static void addControlTitle(String panelId, String labelName, String labelDescription, FlexPanelAp fieldPanel, boolean loadWarn) {
        // The warning icon key is cbwarn + panelId. dinamicSetCtrl binds it as a plain Label
        // without a click listener, so it only shows its tooltip.
        if (loadWarn) {
            String warnVectorApId = "cbwarn" + panelId;
            VectorAp warnVectorAp = new VectorAp();
            warnVectorAp.setId(warnVectorApId);
            warnVectorAp.setKey(warnVectorApId);
            warnVectorAp.setForeColor("#FF991C");
            warnVectorAp.setNeedHoverClass(false);
            warnVectorAp.setfontClass("kdfont kdfont-jinggao-mian");
            warnVectorAp.setStyle(new Style() {{
                setMargin(new Margin() {{
                    setRight("4px");
                }});
            }});
            warnVectorAp.setCtlTips(new Tips() {
                private static final long serialVersionUID = 5254504545237840111L;

                {
                    setShowIcon(false);
                    setType("text");
                    setContent(new LocaleString(ResManager.loadKDString("当前维度未设置范围，默认用户拥有所有维度值权限。请按实际业务情况，分配数据范围。", "DynamicControlHelper_6", "hrmp-hrcs-business", new Object[0])));
                }
            });
            fieldPanel.getItems().add(warnVectorAp);
        }
        LabelAp titleLabel = new LabelAp();
        // The title label id is random, so it differs on every build and is never looked up by the
        // handlers in this class.
        String labelId = genControlId("cbdimension");
        titleLabel.setId(labelId);
        titleLabel.setKey(labelId);
        titleLabel.setName(new LocaleString(labelName));
        titleLabel.setForeColor("#666");
        titleLabel.setFontSize(12);
        titleLabel.setTextAlign("right");
        // A description becomes the label's tooltip. Without one, the whole title panel's Style is
        // replaced by a 16px right padding instead.
        if (HRStringUtils.isNotEmpty(labelDescription)) {
            titleLabel.setCtlTips(new Tips() {
                private static final long serialVersionUID = -4763251004308201843L;

                {
                    setType("text");
                    setContent(new LocaleString(labelDescription));
                }
            });
        } else {
            fieldPanel.setStyle(new Style() {{
                setPadding(new Padding() {{
                    setRight("16px");
                }});
            }});
        }
        Style style = new Style();
        titleLabel.setStyle(style);
        fieldPanel.getItems().add(titleLabel);
    }

    public static String getControlKey(Map<String, String> control) {
        // The suffix is func#group#dimId; for example F, G and 9 give F#G#9. A missing entry is
        // written as "null" by string concatenation, so a descriptor lacking dimensionGroup yields
        // F#null#9.
        String hrBuCaFuncId = control.get("currentHRbuCaFunc");
        String groupId = control.get("dimensionGroup");
        String dimId = control.get("dimId");
        return hrBuCaFuncId + "#" + groupId + "#" + dimId;
    }

    public static MainEntityType registerProperty(GetEntityTypeEventArgs evt, IFormView formView) {
        // Runs when the form asks for its entity type. Each cached control key becomes a property
        // of the same name, so the dynamic fields created during layout have model values to bind
        // to.
        MainEntityType oldMainType = evt.getOriginalEntityType();
        //负责定义实体类型，相当于建模平台里实体类定义页签，字段都是挂在实体类型上的
        MainEntityType newMainType;
        // The dynamic properties are registered on a clone, so the original entity type passed in
        // the event is left unchanged.
        try {
            //克隆原实体类型，动态属性注册到克隆后的实体类型上
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("HRDataRuleBatchSetting", exp.getMessage()), new Object[0]);
        }
        //加载动态控件cache
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formView.getFormShowParameter().getCustomParam("controlMap");
        // With no cached controls the clone is returned without extra properties.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(controlMap)) {
            return newMainType;
        }
        //遍历添加属性
        for (Map.Entry<String, Map<String, String>> control : controlMap.entrySet()) {
            String controlKey = control.getKey();
            Map<String, String> controlInfo = control.getValue();
            String controlType = controlInfo.get("controlType");
            String originalControlType = controlInfo.get("originalControlType");
            String entityNumber = controlInfo.get("entityNumber");
            // Descriptors without an entity number default to bos_org, which covers checkbox and
            // custom descriptors whose entityNumber was stored as an empty string.
            if (HRStringUtils.isEmpty(entityNumber)) {
                entityNumber = "bos_org";
            }
            // Native base-data fields and custom selectors whose original type is basedataEdit
            // both get a multi-select base-data collection property named after the control key.
            if (HRStringUtils.equals("basedataEdit", controlType) || HRStringUtils.equals("basedataEdit", originalControlType)) {
                MulBasedataProp mulBasedataProp = new MulBasedataProp();
                IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                DynamicObjectType itemEntityType = new DynamicObjectType(controlKey);
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setComplexType(dataEntityType);
                basedataProp.setName("fbasedataid");
                basedataProp.setDisplayProp("name");
                basedataProp.setEditSearchProp("name");
                //按实体主键类型创建PK字段
                PKFieldProp primaryKeyProp;
                PKFieldProp pkidProp;
                // The primary key property types follow the referenced entity: a Long primary key
                // gives Long properties, anything else gives Varchar. The item type holds pkid,
                // fbasedataid and fbasedataid_id, and handlePropertyChanged reads fbasedataid.id
                // from each item.
                if (dataEntityType.getPrimaryKey() instanceof LongProp) {
                    primaryKeyProp = new LongProp();
                    pkidProp = new LongProp();
                } else {
                    primaryKeyProp = new VarcharProp();
                    pkidProp = new VarcharProp();
                }
                primaryKeyProp.setName("fbasedataid_id");
                pkidProp.setName("pkid");
                itemEntityType.addProperty(pkidProp);
                itemEntityType.addProperty(basedataProp);
                itemEntityType.addProperty(primaryKeyProp);
                mulBasedataProp.setItemType(itemEntityType);
                mulBasedataProp.setBaseEntityId(entityNumber);
                mulBasedataProp.setName(controlKey);
                newMainType.registerCollectionProperty(mulBasedataProp);
            } else if (HRStringUtils.equals("checkBoxField", controlType) || HRStringUtils.equals("checkBoxField", originalControlType)) {
                String displayValue = controlInfo.get("displayvalue");
                BooleanProp booleanProp = new BooleanProp();
                booleanProp.setName(controlKey);
                booleanProp.setDbIgnore(true);
                booleanProp.setDisplayName(new LocaleString(displayValue));
                newMainType.registerSimpleProperty(booleanProp);
            }
        }
        return newMainType;
    }

    public static void cacheControl(LoadCustomControlMetasArgs evt, Map<String, Object> controlMap) {
        // Stores the map as the custom parameter controlMap, which is where registerProperty,
        // deleteControl and both action handlers look for it.
        FormShowParameter formShowParameter = (FormShowParameter) evt.getSource();
        formShowParameter.setCustomParam("controlMap", controlMap);
    }

    public static void deleteControl(IFormView formView) {
        // Removes this view's control keys from the controlMap kept in the main page's cache,
        // named by the mainPageId custom parameter, and then writes that map back.
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Map<String, Map<String, String>> controlMap = (Map<String, Map<String, String>>) formShowParameter.getCustomParam("controlMap");
        String mainPageId = (String) formShowParameter.getCustomParam("mainPageId");
        HRPageCache parentCache = new HRPageCache(formView.getView(mainPageId));
        Map<String, Map<String, String>> parentControlMap = parentCache.get("controlMap", Map.class);
        if (null != parentControlMap) {
            controlMap.entrySet().stream().forEach(control -> {
                if (null != control && null != control.getKey()) {
                    parentControlMap.remove(control.getKey());
                }
            });
        }
        // The map is written back even when the cache held none.
        parentCache.put("controlMap", parentControlMap);
    }

    public static void doCustomTeamBlockAction(String key, IFormView formView, IFormPlugin plugin) {
        // Uses the current data permission as the F7's checked value instead of a caller-supplied
        // model.
        doCustomTeamBlockAction(key, null, formView, plugin);
    }

    /**
     * 加载组织选择框(f7)
     *
     * @param key                控件的id
     * @param customCheckedValue 已选择的组织
     * @param formView           formView
     * @param plugin             plugin
     */
    public static void doCustomTeamBlockAction(String key, RoleDataPermModel customCheckedValue, IFormView formView, IFormPlugin plugin) {
        //从控件缓存中获取控件信息
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        // The key must be present in controlMap; the descriptor provides the entity, dimension and
        // html key passed on to the F7.
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);
        String entityNumber = tempMap.get("entityNumber");
        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");
        String htmlControlKey = tempMap.get("htmlControlKey");
        //实体为空，终止，防御编码
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("请配置控件实体。", "DynamicControlHelper_4", "hrmp-hrcs-business", new Object[0]));
            return;
        }
        //根据实体确定f7窗体
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);
        // Administrative-organisation details open the lazy-loading tree F7; every other entity
        // uses the common tree F7.
        if (HRStringUtils.equals("haos_adminorgdetail", entityNumber)) {
            para.put("formId", "hrcs_permotlazytreef7");
        } else {
            para.put("formId", "hrcs_permcommontreef7");
        }
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        //获取主页面视图
        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView mainPageView = formView.getView(mainPageId);
        // The business function and the permission cache come from the main page named by
        // mainPageId, not from this view.
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // For bos_org the tree is filtered by the view equal to the current function. The caption
        // is that function's name, and isOrgDim is true only when the descriptor has a dimension
        // id.
        if (HRStringUtils.equals("bos_org", entityNumber)) {
            QFilter filter = new QFilter("view", "=", HRbuFunc);
            showParameter.setCustomParam("view", filter);
            showParameter.setCustomParam("currentHRbuCaFunc", HRbuFunc);
            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));
            //维度类型判断：bd、bu
            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        } else if (HRStringUtils.equals("haos_adminorgdetail", entityNumber)) {
            // For structure projects the caption is dimension name, underscore, project name, for
            // example Org_HQ. The project id is the text after the last '#' of the key, for
            // example 301 from customteamblock#F#G#9#301.
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            String prefix = assignedDimInfo.get(dimId).get("dimensionName") + "_";
            Long structId = Long.parseLong(key.substring(key.lastIndexOf("#") + 1));
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
            DynamicObject struct = serviceHelper.loadOne("name", structId);
            String structName = struct.getString("name");
            TreeNode rootNode = PermOTLazyTreeCommonHelper.buildRootNode(Lists.newArrayList(structId), formView);
            // When no root node can be built for the project, the method returns without opening a
            // form or showing a message.
            if (HRStringUtils.isEmpty(rootNode.getId())) {
                return;
            }
            showParameter.setCustomParam("dimensionName", assignedDimInfo.get(dimId).get("dimensionName"));
            showParameter.setCustomParam("structName", structName);
            showParameter.setCaption(prefix + structName);
        } else {
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));
        }
        // Common parameters let the F7 and its close callback identify the control and html
        // preview to update. The callback uses the action id hrcs_permotlazytreef7 whichever form
        // was opened.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);
        showParameter.setCustomParam("htmlControlKey", htmlControlKey);
        //实体类型
        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permotlazytreef7"));
        showParameter.setCustomParam("isRe", formView.getFormShowParameter().getCustomParam("isRe"));
        // A supplied model is passed with customCheckValue "1". Otherwise the F7 gets the data
        // permission cached for the current function on the main page.
        if (null != customCheckedValue) {
            showParameter.setCustomParam("customCheckValue", "1");
            showParameter.setCustomParam("checkValue", customCheckedValue);
        } else {
            showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPerm(HRbuFunc));
        }
        setHeightAndWidth(showParameter);
        formView.showForm(showParameter);
    }

    public static void doCustomVectorAction(String key, IFormView formView, IFormPlugin plugin) {
        doCustomVectorAction(key, null, formView, plugin);
    }

    public static void doCustomVectorAction(String key, RoleDataPermModel customCheckedValue, IFormView formView, IFormPlugin plugin) {
        //从控件缓存中获取控件信息
        Map<String, Object> controlMap = (Map<String, Object>) formView.getFormShowParameter().getCustomParam("controlMap");
        // Opens the common tree F7 for a tree or custom selector. Unlike the team-block variant,
        // it forwards mainPageId and may stop early when the dimension or function is not
        // assigned.
        Map<String, String> tempMap = (Map<String, String>) controlMap.get(key);
        String entityNumber = tempMap.get("entityNumber");
        String dimensionNumber = tempMap.get("dimensionNumber");
        String dimId = tempMap.get("dimId");
        String htmlControlKey = tempMap.get("htmlControlKey");
        //实体为空，终止，防御编码
        if (HRStringUtils.isEmpty(entityNumber)) {
            formView.showTipNotification(ResManager.loadKDString("请配置控件实体。", "DynamicControlHelper_4", "hrmp-hrcs-business", new Object[0]));
            return;
        }
        Map<String, Object> para = Maps.newHashMapWithExpectedSize(1);
        para.put("formId", "hrcs_permcommontreef7");
        //获取主页面视图
        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        IFormView mainPageView = formView.getView(mainPageId);
        String HRbuFunc = DimensionHelper.getHrbuFunc(mainPageView.getPageCache());
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(mainPageView, false);

        // isBuFunc and bBuFuncName are set only for bos_org dimensions whose datasource is hrbu;
        // they decide the permission pre-check near the end.
        boolean isBuFunc = false;
        String bBuFuncName = "";
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dimensionNumber", dimensionNumber);
        showParameter.setCustomParam("mainPageId", formView.getFormShowParameter().getCustomParam("mainPageId"));
        showParameter.setCustomParam("dimId", dimId);
        showParameter.setCustomParam("controlId", key);
        showParameter.setCustomParam("htmlControlKey", htmlControlKey);
        showParameter.setCustomParam("entityNumber", entityNumber);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hrcs_permcommontreef7"));
        showParameter.setCustomParam("isRe", formView.getFormShowParameter().getCustomParam("isRe"));
        if (null != customCheckedValue) {
            showParameter.setCustomParam("customCheckValue", "1");
            showParameter.setCustomParam("checkValue", customCheckedValue);
        } else {
            showParameter.setCustomParam("checkValue", permPageCacheUtil.getDataPerm(HRbuFunc));
        }
        // The dialog size is fixed before the branches below, which only add parameters or
        // caption, or return early.
        setHeightAndWidth(showParameter);

        if (HRStringUtils.equals("bos_org", entityNumber)) {
            String formHrBuFunc = HRbuFunc;
            if (HRStringUtils.isNotEmpty(dimId)) {
                // For a bos_org dimension backed by hrbu, the tree view switches to the
                // dimension's own business function. When the system parameter does not limit the
                // assignable range, skipPermissionControl is passed to the F7.
                DynamicObject dimension = new HRBaseServiceHelper("hrcs_dimension").loadOne("hrbu,datasource", Long.parseLong(dimId));
                if (null != dimension && HRStringUtils.equals("hrbu", dimension.getString("datasource"))) {
                    formHrBuFunc = dimension.getString("hrbu.id");
                    bBuFuncName = dimension.getString("hrbu.name");
                    isBuFunc = true;
                    // 获取系统参数：分配权限控制维度范围
                    if (!PermCheckUtil.getSysParamLimitAssignDimRange()) {
                        // 如果使用新维度，并且该维度是职能维度，而且系统参数得到设置为不根据机构层级限制分配权限的值范围，则设置skipPermissionControl参数
                        showParameter.setCustomParam("skipPermissionControl", "1");
                    }
                }
                // 标识类型是职能维度
                showParameter.setCustomParam("identify", "funcDim");
            }
            QFilter filter = new QFilter("view", "=", formHrBuFunc);
            showParameter.setCustomParam("view", filter);
            showParameter.setCustomParam("currentHRbuCaFunc", formHrBuFunc);
            //维度类型判断：bd、bu
            boolean isOrgDim = HRStringUtils.isNotEmpty(dimId);
            showParameter.setCustomParam("isOrgDim", isOrgDim);
        }

        //弹窗标题
        if (HRStringUtils.isNotEmpty(dimId)) {
            // A dimension id missing from the assigned-dimension cache ends the click silently
            // after logging. Dimension controls not marked funcDim get identify "common".
            Map<String, Map<String, Object>> assignedDimInfo = permPageCacheUtil.getAssignedDimInfo();
            if (null == assignedDimInfo || !assignedDimInfo.containsKey(dimId)) {
                LOGGER.info("Ignore click event with dim:[{}].", dimId);
                return;
            }
            showParameter.setCaption((String) assignedDimInfo.get(dimId).get("dimensionName"));
            if (HRStringUtils.isEmpty((String) showParameter.getCustomParam("identify"))) {
                // 如果没有进行职能维度的标识
                showParameter.setCustomParam("identify", "common");
            }
        } else {
            // Without a dimension id the control is a business-organisation selector: its caption
            // is the function name, and an unassigned function ends the click after logging.
            Map<String, Map<String, Object>> assignedHrBuCaMap = permPageCacheUtil.getAssignedHrBuCaMap();
            if (null == assignedHrBuCaMap || !assignedHrBuCaMap.containsKey(HRbuFunc)) {
                LOGGER.info("Ignore click event with func:[{}].", HRbuFunc);
                return;
            }
            showParameter.setCaption((String) assignedHrBuCaMap.get(HRbuFunc).get("name"));
            showParameter.setCustomParam("identify", "bizOrg");
        }

        if (isBuFunc) {
            // Before the check, every parameter prepared for the F7 is copied onto this view's own
            // show parameter, and getDataInfo is then called with this view.
            showParameter.getCustomParams().forEach((customParamKey, customParamValue) -> formView.getFormShowParameter().setCustomParam(customParamKey, customParamValue));
            // 获取权限数据
            DynamicObject[] items = PermCommonTreeHelper.getInstance().getDataInfo(formView, null, false);
            // 若没有权限数据
            if (items.length == 0) {
                // With no permission data, a tip naming the business function from the dimension's
                // hrbu is shown and the F7 is not opened.
                formView.showTipNotification(String.format(ResManager.loadKDString("请联系上级管理员分配%1$s职能类型的组织范围。", "DynamicControlHelper_9", "hrmp-hrcs-business", new Object[0]), bBuFuncName));
                return;
            }
        }
        formView.showForm(showParameter);
    }

    /**
     * 动态控制
     *
     * @param formView                                    formView
     * @param plugin                                      plugin
     * @param beforeF7SelectListener                      beforeF7SelectListener
     * @param evt                                         evt
     * @param evtKey                                      evtKey
     */
    public static void dinamicSetCtrl(IFormView formView, IFormPlugin plugin,
                                      BeforeF7SelectListener beforeF7SelectListener, OnGetControlArgs evt,
                                      String evtKey) {
        // Binds runtime controls to the dynamic keys by prefix. Prefixes are tested in order, and
        // "dynbasedata" does not match "dynabasedata...", so native base-data fields and custom
        // selectors stay apart.
        if (HRStringUtils.isEmpty(evtKey)) {
            return;
        }
        if (evtKey.startsWith("dynbasedata")) {
            // The multi-select edit gets the caller's BeforeF7SelectListener, so F7 filtering can
            // depend on the key, for example its func#group#dimId suffix.
            MulBasedataEdit mulBasedataEdit = new MulBasedataEdit();
            mulBasedataEdit.setKey(evtKey);
            mulBasedataEdit.setView(formView);
            mulBasedataEdit.setDisplayProp(evtKey);
            mulBasedataEdit.addBeforeF7SelectListener(beforeF7SelectListener);
            //设置控件
            evt.setControl(mulBasedataEdit);
        } else if (evtKey.startsWith("cbx")) {
            // Matches both enum checkboxes and cbxnotlimit keys; a plain FieldEdit is enough
            // because value changes arrive through handlePropertyChanged.
            FieldEdit fieldEdit = new FieldEdit();
            fieldEdit.setKey(evtKey);
            fieldEdit.setView(formView);
            evt.setControl(fieldEdit);
        } else if (evtKey.startsWith("customvector") || evtKey.startsWith("customteamblock") ||
                evtKey.startsWith("dynabasedatavector") || evtKey.startsWith("dynacheckboxvector")) {
            // Search icons are bound as Labels with the plugin as click listener; customteamblock
            // keys feed doCustomTeamBlockAction-style handling and the others the vector handling.
            Label vector = new Label();
            vector.setKey(evtKey);
            vector.setView(formView);
            vector.addClickListener(plugin);
            evt.setControl(vector);
        } else if (evtKey.startsWith("customhtml") || evtKey.startsWith("dynabasedatahtml") ||
                evtKey.startsWith("dynacheckboxhtml")) {
            // customhtml also matches customhtmlteamblock keys, so every preview gets an Html
            // control whose content can be replaced.
            Html html = new Html();
            html.setKey(evtKey);
            html.setView(formView);
            evt.setControl(html);
        } else if (evtKey.startsWith("label")) {
            // Matches labelcopy and labelremove from addLabelControl. The sperator label does not
            // start with label and gets no control.
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("customview") || evtKey.startsWith("orgcustomview") ||
                evtKey.startsWith("funcdimcustomview") || evtKey.startsWith("basedatadimcustomview") || evtKey.startsWith("dynabasedataview")) {
            Label label = new Label();
            label.setKey(evtKey);
            label.setView(formView);
            label.addClickListener(plugin);
            evt.setControl(label);
        } else if (evtKey.startsWith("cbwarn")) {
            // 注册警告图标控件
            Label warnVectorAp = new Label();
            // The warning icon is bound without a click listener, since it only carries a tooltip.
            warnVectorAp.setKey(evtKey);
            warnVectorAp.setView(formView);
            //设置控件
            evt.setControl(warnVectorAp);
        }
    }


    /**
     * 动态处理属性变更
     * @param formView 视图
     * @param evt      属性变更事件
     */
    public static void handlePropertyChanged(IFormView formView, PropertyChangedArgs evt) {
        //获取控件属性
        String property = evt.getProperty().getName();
        //从缓存中获取与控件关联的参数值
        String mainPageId = (String) formView.getFormShowParameter().getCustomParam("mainPageId");
        // The descriptor is read from the controlMap custom parameter that cacheControl filled.
        // When it is missing or empty, the change is logged and ignored.
        IFormView mainFormView = formView.getView(mainPageId);
        PermPageCacheUtil pageCacheUtil = new PermPageCacheUtil(mainFormView, false);
        Map<String, Map<String, Object>> controlMap = (Map<String, Map<String, Object>>) formView.getFormShowParameter().getCustomParam("controlMap");
        Map<String, Object> control = controlMap == null ? null : controlMap.get(property);
        if (Objects.isNull(control) || control.isEmpty()) {
            LOGGER.info("Can not get control[{}].", property);
            return;
        }
        String currentHRbuFunc = (String) control.get("currentHRbuCaFunc");
        String dimensionGroup = (String) control.get("dimensionGroup");
        String dimensionNumber = (String) control.get("dimensionNumber");
        String dimId = (String) control.get("dimId");
        LOGGER.info("Handle property[{}] changed. Current info currentHRbuFunc:{}, dimensionGroup: {}, dimensionNumber: {}, dimId: {}.", property, currentHRbuFunc, dimensionGroup, dimensionNumber, dimId);
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        //处理控件变更
        if (property.startsWith("cbx")) {
            // The model value is cast to Boolean and unboxed in the checks below.
            Boolean checkBoxValue = (Boolean) formView.getModel().getValue(property);
            if (property.startsWith("cbxnotlimit")) {
                //处理不限维度缓存
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, null, checkBoxValue, formShowParameter);
                Map<String, Map<String, Object>> assignedDimInfo = pageCacheUtil.getAssignedDimInfo();
                Map<String, Object> dimInfo = assignedDimInfo.get(dimId);
                String controlType = (String) dimInfo.get("showType");
                String fieldCtrlKey = (String) control.get("fieldControl");
                // Without a fieldControl entry there is nothing to enable or disable, so only the
                // cache update above takes effect.
                if (HRStringUtils.isEmpty(fieldCtrlKey)) {
                    return;
                }
                if (checkBoxValue) {
                    //处理不限为选中时，将其余的输入框控件置灰
                    switch (controlType) {
                        // Ticked tree: the preview is emptied and marked read-only, the search
                        // icon is hidden, and the bordered box gets the disabled background
                        // through its lower-cased key.
                        case "tree": {
                            String htmlCtrlKey = (String) control.get("htmlControl");
                            Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", "");
                            htmlCtrl.setConent(htmlContent);
                            formView.setVisible(false, fieldCtrlKey);
                            Map<String, Object> ctl = ImmutableMap.of("bc", "var(--disabled-contain-bg)");
                            //设置列表控件整体颜色
                            formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            break;
                        }
                        case "list":
                            // For a custom list selector the html key is derived by swapping the
                            // prefix. The second replaceFirst leaves the vector key unchanged,
                            // because that key contains no html prefix, so the icon itself is
                            // hidden.
                            if (fieldCtrlKey.startsWith("dynabasedatavector")) {
                                String tempKey = fieldCtrlKey.replaceFirst("dynabasedatavector", "dynabasedatahtml");
                                Html html = (Html) formView.getControl(tempKey);
                                html.setConent(String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", ""));
                                tempKey = fieldCtrlKey.replaceFirst("dynabasedatahtml", "dynabasedatavector");
                                formView.setVisible(false, tempKey);
                                Map<String, Object> ctl = ImmutableMap.of("bc", "var(--disabled-contain-bg)");
                                //设置列表控件整体颜色
                                formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            }
                            // In every list case the field's model value is cleared and the field
                            // disabled; un-ticking later re-enables it but does not restore the
                            // cleared selection.
                            formView.getModel().setValue(fieldCtrlKey, null);
                            formView.setEnable(false, fieldCtrlKey);
                            break;
                        case "checkbox":
                            if (fieldCtrlKey.startsWith("dynacheckboxvector")) {
                                String htmlCtrlKey = (String) control.get("htmlControl");
                                Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer readonly\" title=\"%s\">%s</div>", "", "");
                                htmlCtrl.setConent(htmlContent);
                                formView.setEnable(false, fieldCtrlKey);
                                formView.setVisible(false, fieldCtrlKey);
                            } else {
                                // For native enum checkboxes fieldControl is the JSON key list
                                // from addCheckBoxField: each box is unticked and disabled.
                                List<String> keyList = SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                                keyList.forEach(key -> {
                                    formView.getModel().setValue(key, false);
                                    formView.setEnable(false, key);
                                });
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Un-ticked not-limit restores the editable preview, icon visibility and
                    // default background. Enum checkboxes are only re-enabled, not re-ticked.
                    switch (controlType) {
                        case "tree": {
                            String htmlCtrlKey = (String) control.get("htmlControl");
                            Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                            String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", "", "");
                            htmlCtrl.setConent(htmlContent);
                            formView.setVisible(true, fieldCtrlKey);
                            formView.setEnable(true, fieldCtrlKey);
                            Map<String, Object> ctl = ImmutableMap.of("bc", "");
                            //设置列表控件整体颜色
                            formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            break;
                        }
                        case "list":
                            if (fieldCtrlKey.startsWith("dynabasedatavector")) {
                                String tempKey = fieldCtrlKey.replaceFirst("dynabasedatavector", "dynabasedatahtml");
                                Html html = (Html) formView.getControl(tempKey);
                                html.setConent(String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", "", ""));
                                tempKey = fieldCtrlKey.replaceFirst("dynabasedatahtml", "dynabasedatavector");
                                formView.setVisible(true, tempKey);
                                Map<String, Object> ctl = ImmutableMap.of("bc", "");
                                //设置列表控件整体颜色
                                formView.updateControlMetadata(((String) control.get("htmlPanelControlKey")).toLowerCase(Locale.ROOT), ctl);
                            }
                            formView.setEnable(true, fieldCtrlKey);
                            break;
                        case "checkbox":
                            if (fieldCtrlKey.startsWith("dynacheckboxvector")) {
                                String htmlCtrlKey = (String) control.get("htmlControl");
                                Html htmlCtrl = (Html) formView.getControl(htmlCtrlKey);
                                String htmlContent = String.format("<div class=\"hrcs_datapermcontainer\" title=\"%s\">%s</div>", "", "");
                                htmlCtrl.setConent(htmlContent);
                                formView.setEnable(true, fieldCtrlKey);
                                formView.setVisible(true, fieldCtrlKey);
                            } else {
                                List<String> keyList = SerializationUtils.fromJsonString(fieldCtrlKey, List.class);
                                keyList.forEach(key -> {
                                    formView.setEnable(true, key);
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // Single enum checkbox: the enum value stored in its descriptor is added to or
                // removed from the dimension's values in the current function's data permission.
                String value = (String) control.get("value");
                RoleDataPermModel roleDataPermModel = Optional.ofNullable(pageCacheUtil.getDataPerm(currentHRbuFunc)).orElseGet(RoleDataPermModel::new);
                Map<String, DimGrpModel> dimGrpMap = roleDataPermModel.getDimGroupMap();
                DimGrpModel dimGrpModel = dimGrpMap.get(dimensionGroup);
                TreeMap<String, DimModel> dimModelMap = dimGrpModel.getDimMap();
                // The dimension group must exist in the cached permission; the dimension model is
                // created on first use.
                DimModel dimModel = dimModelMap.computeIfAbsent(dimensionNumber, it -> new DimModel());
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(dimValues)) {
                    dimValues = Maps.newHashMapWithExpectedSize(1);
                }
                // A ticked box adds {id: value, name: "", includeSub: false} under its value; an
                // unticked box removes it. Empty and null keys are then dropped before the values
                // are cached.
                if (checkBoxValue) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                    tempMap.put("id", value);
                    tempMap.put("name", "");
                    tempMap.put("includeSub", false);
                    dimValues.put(value, tempMap);
                } else {
                    dimValues.remove(value);
                }
                dimValues.remove("");
                dimValues.remove(null);
                DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null, formShowParameter);
            }
        } else if (property.startsWith("dynbasedata")) {
            // A base-data selection replaces the dimension's whole value set with one entry per
            // selected item, keyed by fbasedataid.id, with an empty name and includeSub false.
            DynamicObjectCollection collection = (DynamicObjectCollection) evt.getChangeSet()[0].getNewValue();
            Map<String, Map<String, Object>> dimValues = Maps.newHashMapWithExpectedSize(collection.size());
            for (DynamicObject dyn : collection) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
                String id = dyn.getString("fbasedataid.id");
                tempMap.put("id", id);
                tempMap.put("name", "");
                tempMap.put("includeSub", false);
                dimValues.put(id, tempMap);
            }
            DimensionHelper.cacheDim(mainFormView, currentHRbuFunc, dimensionGroup, dimId, dimValues, null, formShowParameter);
        }
    }

    private static void setHeightAndWidth(FormShowParameter showParameter) {
        // Every F7 opened by the action handlers uses this fixed 1180 by 628 pixel inline size.
        OpenStyle openStyle = showParameter.getOpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("1180px");
        cssValue.setHeight("628px");
        openStyle.setInlineStyleCss(cssValue);
    }

    /**
     * 组织架构列表排序
     * @param structProjectIds 结构项目ids
     * @return list
     */
    public static List<DynamicObject> sortStructProjects(Set<Long> structProjectIds) {
        // Loads the projects with the given ids and orders them with the list overload.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", structProjectIds)});
        return sortStructProjects(Arrays.asList(results));
    }

    public static List<DynamicObject> sortStructProjects(List<DynamicObject> results) {
        // The results are copied into a new list before sorting, so the argument, which may be a
        // fixed-size Arrays.asList view, is never handed to HRAdminGroupService.sorted.
        List<DynamicObject> dynList = Lists.newArrayListWithExpectedSize(results.size());
        dynList.addAll(results);
        HRAdminGroupService.sorted(dynList);
        return dynList;
    }

    /**
     * 根据结构项目编号和结构项目类别排序
     * @param projectStructInfo 总的key:结构项目类别，value:结构项目编号
     * @return DynamicObject
     */
    public static List<DynamicObject> sortStructProjectsByNumberAndTeamType(List<Pair<Long,String>> projectStructInfo) {
        // A null or empty input returns an empty list without querying.
        if (null == projectStructInfo || projectStructInfo.isEmpty()) {
            return new ArrayList<>();
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structproject");
        // Each pair becomes (otclassify.id = key AND number = value), and the pairs are OR-ed
        // together. For example, [(1,"A"),(2,"B")] loads projects matching classify 1 with number
        // A or classify 2 with number B.
        QFilter lastQFilter = projectStructInfo.stream().map(ps -> new QFilter("otclassify.id", "=", ps.getKey())
                .and(new QFilter("number", "=", ps.getValue())))
                .reduce((acc, item) -> acc.or(item)).get();
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[]{lastQFilter});
        return sortStructProjects(Arrays.asList(results));
    }

    /**
     * Default no-op for the base-data F7 extension point.
     */
    public void beforeShowBDDimF7(ShowBDDimF7EventArgs eventArgs) {
        // 默认不实现
    }

    /**
     * Default no-op; when it runs as the proxy's default, eventArgs is left as addCheckBoxField
     * filled it.
     */
    @Override
    public void beforeShowEnumDimList(final ShowEnumDimListEventArgs eventArgs) {

    }

    /**
     * Default no-op for the not-limit checkbox extension point.
     */
    public void beforeShowUnlimitedCheckBox(final ShowUnlimitedEventArgs eventArgs) {
    }
}
