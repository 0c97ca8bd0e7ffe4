/*
 * Parses a form definition from a JSON object. The init block reads the "webform" object's
 * components into WebFormComponent objects, each with ComponentOptions holding its type and
 * choices. It records each component's parent id in a map, and buildTree uses that map to hang
 * children under fieldset parents. The init block also reads the open and close dates, the
 * published status and the user's last sid. All properties have private setters and are set only
 * during construction; when no "webform" object is found they all stay null.
 */
package app.node

import app.util.DateUtils
import app.util.MeetingJsonParser
import app.util.ViewUtils
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

class WebForm(obj: JSONObject?) {

    /**
     * "select" components become checkboxes or radio depending on extra.multiple; missing or
     * unknown types map to error.
     */
    enum class ComponentType {
        fieldset, textfield, textarea, checkboxes, radio, error
    }

    /**
     * Checks top-level components by string-compared id, then their direct children by integer id,
     * so deeper levels are not searched. A null list or no match gives error. cid.toInt() throws
     * NumberFormatException for a non-numeric cid once a component with children is reached before
     * a match.
     */
    fun findComponentType(cid: String, arrayList: ArrayList<WebFormComponent>?): ComponentType {

        if (arrayList == null)
            return ComponentType.error

        for (webFormComponent in arrayList) {

            if (ViewUtils.equalsIgnoreCase(webFormComponent.id.toString(), cid))
                return webFormComponent.options.type

            if (webFormComponent.hasChildren) {
                val children = webFormComponent.children ?: ArrayList()
                for (webFormComponent2 in children) {
                    if (webFormComponent2.id == cid.toInt()) {
                        return webFormComponent2.options.type
                    }
                }
            }

        }

        return ComponentType.error
    }

    /**
     * Weight-sorted top-level components that received children in buildTree.
     */
    var components: ArrayList<WebFormComponent>? = null
        private set

    var openDate: Date? = null
        private set
    var closeDate: Date? = null
        private set

    var userLastSid: String? = null
        private set
    var isNewUserAvailable: Boolean? = null
        private set
    var isLastSidValid: Boolean? = null
        private set

    var isPublished: Boolean? = null
        private set

    /**
     * Compares against the current time on every read; false when openDate is null.
     */
    val isOpeningInFuture: Boolean
        get() = openDate?.after(Date()) ?: false

    /**
     * Compares against the current time on every read; false when closeDate is null.
     */
    val isClosed: Boolean
        get() = closeDate?.before(Date()) ?: false

    inner class WebFormComponent(obj: JSONObject?) {

        val id: Int
        val weight: Int?
        private val formKey: String
        val name: String
        val isRequired: Boolean

        val options: ComponentOptions

        /**
         * Set by buildTree from the pid map; stays null for components whose parent id matches no
         * component.
         */
        var parent: WebFormComponent? = null

        var children: ArrayList<WebFormComponent>? = null
            private set

        /**
         * True only when the list exists and holds at least one child.
         */
        val hasChildren: Boolean
            get() = children != null && children?.size ?: 0 > 0

        /**
         * Options are built last; ComponentOptions calls parseType, which reads only the JSON
         * object passed in.
         */
        init {

            val parser = MeetingJsonParser

            var s = parser.getString2(obj, "cid", true)
            id = ViewUtils.parseIntOrZero(s)

            s = parser.getString2(obj, "weight", true)
            weight = ViewUtils.parseIntOrZero(s)

            formKey = parser.getString2(obj, "form_key", true)
            name = parser.getString2(obj, "name", true)

            s = parser.getString2(obj, "required", true)
            isRequired = ViewUtils.parseBooleanFlag(s)

            options = ComponentOptions(obj)

        }

        /**
         * "textfield", "textarea" and "fieldset" map directly. "select" becomes checkboxes when
         * extra.multiple is "1", otherwise radio. Any other or empty type, e.g. "email", gives
         * error.
         */
        private fun parseType(obj: JSONObject?): ComponentType {

            val type = MeetingJsonParser.getString2(obj, "type", true)

            if (ViewUtils.isNullOrEmpty(type))
                return ComponentType.error

            when (type) {
                "textfield" -> return ComponentType.textfield
                "textarea" -> return ComponentType.textarea
                "fieldset" -> return ComponentType.fieldset
                "select" -> {

                    val parser = MeetingJsonParser

                    val extra = parser.getJsonObject(obj, "extra")
                    val multiple = parser.getString2(extra, "multiple", false)

                    return if (ViewUtils.equalsIgnoreCase(multiple, "1")) ComponentType.checkboxes else ComponentType.radio
                }
            }

            return ComponentType.error
        }

        /**
         * Creates the list on first use and re-sorts after every insert, so children stay in
         * ascending weight order. sortWith is stable, so equal weights keep insertion order.
         */
        fun addChild(child: WebFormComponent) {
            if (children == null)
                children = ArrayList()

            children?.add(child)
            children ?.sortWith(Comparator { left, right -> compareWeight(left, right) })
        }

        /**
         * Ascending by weight, with a null right weight counted as 0 and a null left weight
         * treated as equal. For example, weights 5 and 2 give a positive result, so 5 sorts after
         * 2.
         */
        private fun compareWeight(left: WebFormComponent, right: WebFormComponent): Int {
            return if (left.weight != null) left.weight?.compareTo(right.weight ?: 0) ?: 0 else 0
        }

        /**
         * Choice items are parsed only for checkboxes and radio; other types keep options null, so
         * optionLabels is empty.
         */
        inner class ComponentOptions(obj: JSONObject?) {

            val type: ComponentType

            private var options: ArrayList<OptionItem>? = null

            init {

                type = parseType(obj)

                if (type == ComponentType.checkboxes || type == ComponentType.radio) {
                    options = parseOptions(obj)
                }

            }

            /**
             * Builds a new list on each read, with labels in the order the items were parsed.
             */
            val optionLabels: ArrayList<String>
                get() {

                    val retList = ArrayList<String>()

                    if (options == null)
                        return ArrayList()

                    for (option in options ?: ArrayList<OptionItem>()) {
                        retList.add(option.getLabel())
                    }

                    return retList
                }

            /**
             * extra.items holds one "value|label" per line. For example, "a|Apple\nb|Banana" gives
             * the labels Apple and Banana. Lines that do not split into exactly two parts, such as
             * "a|b|c" or "a|" (trailing empties are dropped), are skipped.
             */
            private fun parseOptions(obj: JSONObject?): ArrayList<OptionItem> {

                val parser = MeetingJsonParser

                val extra = parser.getJsonObject(obj, "extra")
                val items = parser.getString2(extra, "items", false)

                val option_items = items.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                val retList = ArrayList<OptionItem>()

                for (item in option_items) {

                    val s = item.replace("\n", "")

                    val option_item = s.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    if (option_item.size != 2)
                        continue

                    // Two parts can still fail in OptionItem: "|Apple" has an empty value, so it
                    // throws; the exception is logged and the line skipped.
                    try {
                        retList.add(OptionItem(s))
                    }
                    catch (e : Exception) {
                        ViewUtils.logException(e)
                    }

                }

                return retList

            }

            /**
             * Requires exactly two non-empty pipe-separated parts and throws otherwise; only the
             * label is exposed.
             */
            inner class OptionItem(string: String) {

                private var value: String? = null
                private var label: String? = null

                init {

                    val option_item = string.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                    if (option_item.size != 2)
                        throw Exception()

                    val value = option_item[0]
                    val label = option_item[1]

                    if (ViewUtils.isNullOrEmpty(value) || ViewUtils.isNullOrEmpty(label))
                        throw Exception()

                    this.value = value
                    this.label = label
                }

                fun getLabel() : String {
                    return label ?: ""
                }
            }

        }

    }

    /**
     * Runs after the property initializers declared above it; placed before them, those "= null"
     * initializers would overwrite the values set here.
     */
    init {

        val parser = MeetingJsonParser
        val webForm = parser.getJsonObject(obj, "webform")

        if (webForm != null) {

            // variables
            val retList = ArrayList<WebFormComponent>()
            // Maps component id to parent id, with 0 when pid is not an integer.
            val retHash = HashMap<Int, Int>()

            // data
            val webFormComponent = parser.getJsonObject(webForm, "components")

            if (webFormComponent != null) {

                // JSONObject key order is not relied on; ordering comes from the weight sorts in
                // addChild and buildTree.
                val it = webFormComponent.keys()

                while (it.hasNext()) {

                    val key = it.next()

                    // A component that throws while parsing is logged and skipped, and the
                    // remaining components still load.
                    try {

                        val component = parser.getJsonObject(webFormComponent, key)

                        val webFormElement = WebFormComponent(component)
                        retList.add(webFormElement)

                        // create hashmap
                        var pid = parser.getString2(component, "pid", true)
                        val ppid = if (ViewUtils.isInteger(pid)) pid.toInt() else 0
                        retHash[webFormElement.id] = ppid
                    }
                    catch (e : Exception) {
                        ViewUtils.logException(e)
                    }

                }

            }

            components = buildTree(retList, retHash)

            // parse out publish_date
            val array = parser.getJsonArray(parser.getJsonObject(obj, "field_publish_date"), "und")

            // Dates are read only when the "und" array has exactly one entry: "value" gives
            // openDate and "value2" gives closeDate. Only JSONException is caught here.
            if (array != null && array.length() == 1) {
                try {

                    val format = array.get(0) as JSONObject
                    val value1 = parser.getString2(format, "value", true)
                    val value2 = parser.getString2(format, "value2", true)

                    closeDate = DateUtils.unixStringToDateOrNull(value2)
                    openDate = DateUtils.unixStringToDate(value1)

                } catch (e: JSONException) {
                    ViewUtils.logException(e)
                }

            }

            val s = parser.getString2(webForm, "status", true)
            // Published only when status equals "1".
            isPublished = ViewUtils.equalsIgnoreCase(s, "1")

            userLastSid = parser.getString2(webForm, "user_last_sid", true)

            // Both flags are false for an unpublished form. When published, an empty or null last
            // sid means a new submission is available, while a sid that ViewUtils.isInteger
            // accepts marks it valid.
            isNewUserAvailable = (isPublished == true) && (userLastSid == null || userLastSid == "")
            isLastSidValid = (isPublished == true) && (ViewUtils.isInteger(userLastSid))

        }

    }

    /**
     * Linear scan that returns the first component with the given id, or null.
     */
    private fun findComponent(components: ArrayList<WebFormComponent>, id: Int): WebFormComponent? {

        for (component in components) {

            if (ViewUtils.equalsInt(component.id, id)) {
                return component
            }
        }

        return null
    }

    /**
     * Links each component to its parent through the pid map, with a missing entry looked up as
     * -1, and adds it as a child only when that parent is a fieldset. The result holds only
     * parentless components that have children. Example: fieldset 1 (pid 0), textfield 2 (pid 1),
     * textfield 3 (pid 0) gives [1] holding child 2, and 3 is not returned. Null inputs give an
     * empty list.
     */
    private fun buildTree(components: ArrayList<WebFormComponent>?, entities: HashMap<Int, Int>?): ArrayList<WebFormComponent> {

        if (components == null || entities == null)
            return ArrayList()

        // find parents and build a tree
        for (component in components) {

            // find parent for this item
            if (component.parent == null) {
                component.parent = findComponent(components, entities[component.id] ?: -1)
            }

            // add it to parent
            if (component.parent == null)
                continue

            // only fieldset can have children
            if (component.parent?.options?.type != ComponentType.fieldset)
                continue

            component.parent?.addChild(component)

        }

        // find all components without parent
        val arrayList = ArrayList<WebFormComponent>()
        for (component in components) {

            if (component.parent == null && component.hasChildren)
                arrayList.add(component)

        }

        // Top-level order is ascending weight, with the same rule as compareWeight.
        arrayList.sortWith(Comparator { left, right -> compareWeights(left, right) })

        return arrayList
    }

    companion object {

        /**
         * Same ordering as WebFormComponent.compareWeight: a null right weight counts as 0, and a
         * null left weight makes the pair equal.
         */
        private fun compareWeights(left: WebFormComponent, right: WebFormComponent): Int {
            return if (left.weight != null) left.weight?.compareTo(right.weight ?: 0) ?: 0 else 0
        }
    }
}
