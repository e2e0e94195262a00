/*
 * Turns stored payments into three text forms and reads one of them back. The three forms are a
 * quoted CSV export, a readable summary with totals, and an indented JSON backup that also holds
 * contacts. parseBackup reverses backupJson using the same keys. Ids are never written, so rebuilt
 * entities keep the default id 0, which Room's autoGenerate treats as unset. Each function makes
 * its own date formatter, so calls share no state.
 */
package com.caltevio.speaker.data

import com.caltevio.speaker.core.Fmt
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Export {

    /**
     * Wraps text in double quotes, doubles any embedded quotes and turns newlines into spaces so a
     * record stays on one line; null becomes an empty quoted field. For example, say "hi" becomes
     * "say ""hi""" and =SUM(A1) becomes "'=SUM(A1)".
     */
    private fun csv(v: String?): String {
        var s = (v ?: "").replace("\"", "\"\"").replace("\n", " ")
        // Prefix formula-trigger chars so spreadsheets treat the value as text.
        if (s.isNotEmpty() && s[0] in "=+-@\t\r") s = "'$s"
        return "\"" + s + "\""
    }

    /**
     * Columns follow the header order. Only free-text fields go through csv; time, amount,
     * direction, flags and balance are written unquoted, and a null balance leaves the last field
     * empty.
     */
    fun toCsv(list: List<PaymentEntity>): String {
        // A fixed US locale and a 24-hour pattern give the same sortable timestamps whatever the
        // device language.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val sb = StringBuilder()
        sb.append("time,amount,direction,source,person,spoken,was_spoken,note,category,starred,balance\n")
        for (p in list) {
            sb.append(
                listOf(
                    f.format(p.time),
                    p.amount.toString(),
                    p.direction,
                    csv(p.source),
                    csv(p.person),
                    csv(p.spoken),
                    p.wasSpoken.toString(),
                    csv(p.note),
                    csv(p.category),
                    p.starred.toString(),
                    p.balance?.toString() ?: ""
                ).joinToString(",")
            ).append("\n")
        }
        return sb.toString()
    }

    /**
     * Both totals cover the whole list, but only the first 200 entries are printed. Entries whose
     * direction is neither IN nor OUT count in neither total yet still print with a "-" sign. The
     * hide flag goes to every Fmt.money call.
     */
    fun report(title: String, list: List<PaymentEntity>, hide: Boolean = false): String {
        val f = SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
        val inList = list.filter { it.direction == "IN" }
        val outList = list.filter { it.direction == "OUT" }
        val sb = StringBuilder()
        sb.append("$title\n")
        sb.append("Received: ${Fmt.money(inList.sumOf { it.amount }, hide)} (${inList.size})\n")
        sb.append("Sent: ${Fmt.money(outList.sumOf { it.amount }, hide)} (${outList.size})\n\n")
        for (p in list.take(200)) {
            val sign = if (p.direction == "IN") "+" else "-"
            // Null fields are dropped, so a row with only a note shows just the note.
            val who = listOfNotNull(p.person, p.source, p.category, p.note).joinToString(" · ")
            sb.append("${f.format(p.time)}  $sign${Fmt.money(p.amount, hide)}  $who\n")
        }
        // For example, 250 payments print 200 lines followed by "... and 50 more".
        if (list.size > 200) sb.append("... and ${list.size - 200} more\n")
        return sb.toString()
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields such as person or balance
     * are left out of each object; parseBackup fills them back in.
     */
    fun backupJson(payments: List<PaymentEntity>, contacts: List<ContactEntity>): String {
        val root = JSONObject()
        root.put("version", 1)
        val pa = JSONArray()
        for (p in payments) {
            pa.put(
                JSONObject()
                    .put("time", p.time)
                    .put("amount", p.amount)
                    .put("direction", p.direction)
                    .put("source", p.source)
                    .put("person", p.person)
                    .put("spoken", p.spoken)
                    .put("rawText", p.rawText)
                    .put("pkg", p.pkg)
                    .put("wasSpoken", p.wasSpoken)
                    .put("note", p.note)
                    .put("starred", p.starred)
                    .put("category", p.category)
                    .put("balance", p.balance)
            )
        }
        root.put("payments", pa)
        val ca = JSONArray()
        for (c in contacts) ca.put(JSONObject().put("match", c.match).put("display", c.display))
        root.put("contacts", ca)
        // Indents nested values by two spaces.
        return root.toString(2)
    }

    /**
     * Missing payments or contacts arrays read as empty lists, while a missing time, amount,
     * direction, match or display throws JSONException. An empty or literal "null" optional text
     * becomes null. Missing spoken, rawText and pkg become empty strings, and a missing wasSpoken
     * becomes true.
     */
    fun parseBackup(json: String): Pair<List<PaymentEntity>, List<ContactEntity>> {
        val root = JSONObject(json)
        val pa = root.optJSONArray("payments") ?: JSONArray()
        val ca = root.optJSONArray("contacts") ?: JSONArray()
        val payments = (0 until pa.length()).map { pa.getJSONObject(it) }.map {
            PaymentEntity(
                time = it.getLong("time"),
                amount = it.getDouble("amount"),
                direction = it.getString("direction"),
                source = it.optString("source").ifEmpty { null }?.takeIf { s -> s != "null" },
                person = it.optString("person").ifEmpty { null }?.takeIf { s -> s != "null" },
                spoken = it.optString("spoken"),
                rawText = it.optString("rawText"),
                pkg = it.optString("pkg"),
                wasSpoken = it.optBoolean("wasSpoken", true),
                note = it.optString("note").ifEmpty { null }?.takeIf { s -> s != "null" },
                starred = it.optBoolean("starred", false),
                category = it.optString("category").ifEmpty { null }?.takeIf { s -> s != "null" },
                balance = if (it.has("balance") && !it.isNull("balance")) it.optDouble("balance") else null
            )
        }
        val contacts = (0 until ca.length()).map { ca.getJSONObject(it) }.map {
            ContactEntity(it.getString("match"), it.getString("display"))
        }
        return payments to contacts
    }
}
