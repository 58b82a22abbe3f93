// Stand-in for the Taurus LED controller box: the answers of its command channel (TCP 16606),
// computed from the state the box keeps.
package com.brirenix.stub.taurus

import org.json.JSONArray
import org.json.JSONObject

/** Answers one request frame; [loggedIn] is the per-connection login state. */
class BoxCommands(private val box: TaurusBox) {

    fun answer(req: Frame, loggedIn: BooleanArray): Frame {
        val body = String(req.body, Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val code = Triple(req.what, req.type, req.action)
        if (code != LOGIN && !loggedIn[0]) return reply(req, 1, error("not logged in"))
        return when (code) {
            LOGIN -> reply(req, 0, login(body).also { loggedIn[0] = it.optBoolean("logined") })
            Triple(24, 1, 5) -> reply(req, 0, JSONObject().put("ratio", box.brightness))
            Triple(24, 1, 4) -> {
                val ratio = body.optInt("ratio", -1)
                if (ratio !in 0..100) reply(req, 1, error("ratio 0..100"))
                else reply(req, 0, JSONObject().also { box.brightness = ratio })
            }
            Triple(27, 1, 5) -> reply(req, 0, JSONObject(box.screenConfig))
            Triple(27, 1, 4) ->
                if (body.optJSONArray("screenAttributes") == null) reply(req, 1, error("no screenAttributes"))
                else reply(req, 0, JSONObject().also { box.screenConfig = body.toString() })
            Triple(33, 7, 5) -> reply(req, 0, JSONObject().put("receiveCardRegionInfo", JSONArray(box.cards.map(::region))))
            Triple(33, 8, 5) -> reply(req, 0, JSONObject().put("screenMonitorData", monitor(body)))
            Triple(33, 6, 5) -> reply(req, 0, JSONObject().put("sendCardMonitorInfo", JSONArray().put(
                JSONObject().put("portStateBeanList", JSONArray(box.cards.map { it.port }.distinct().map { JSONObject().put("portIndex", it) })),
            )))
            Triple(18, 1, 5) -> reply(req, 0, JSONObject().put("password", box.ftpPassword))
            Triple(46, 7, 5) -> reply(req, 0, JSONObject().put("receiveCardList", versions(body)))
            else -> reply(req, 0x0c, error("unsupported ${req.what}/${req.type}/${req.action}"))
        }
    }

    private fun login(body: JSONObject): JSONObject = when {
        box.heldByOther -> JSONObject().put("logined", false).put("validation", true)
        body.optString("sn") == box.sn && body.optString("password") == box.password -> JSONObject().put("logined", true)
        else -> JSONObject().put("logined", false)
    }

    private fun region(c: BoxCard) = JSONObject().put("portIndex", c.port).put("connectIndex", c.index)
        .put("X", c.x).put("Y", c.y).put("width", c.width).put("height", c.height)
        .put("rowIndexInScreen", 0).put("colIndexInScreen", c.index)

    /** Monitoring of the asked regions that have a card. */
    private fun monitor(body: JSONObject): JSONArray {
        val out = JSONArray()
        val asked = body.optJSONArray("receiveCardRegionInfo") ?: JSONArray()
        for (i in 0 until asked.length()) {
            val r = asked.getJSONObject(i)
            val c = box.card(r.optInt("portIndex"), r.optInt("connectIndex")) ?: continue
            out.put(JSONObject().put("receiveCardMonitorInfo", JSONObject()
                .put("portIndex", c.port).put("connectIndex", c.index)
                .put("deviceWorkState", if (c.online) 0 else 1)
                .put("remarksVersionInfo", "${c.model}_FPGA_V4.6")
                .put("fpgaHardwareVersionInfo", c.fpga).put("mcuHardwareVersionInfo", c.mcu)
                .put("temprature", 41.5).put("voltage", 5.0)))
        }
        return out
    }

    private fun versions(body: JSONObject): JSONArray {
        val out = JSONArray()
        val asked = body.optJSONArray("receiveCardList") ?: JSONArray()
        for (i in 0 until asked.length()) {
            val r = asked.getJSONObject(i)
            val c = box.card(r.optInt("portIndex"), r.optInt("connectedIndex"))?.takeIf { it.online } ?: continue
            out.put(JSONObject().put("portIndex", c.port).put("connectedIndex", c.index).put("modelId", c.modelId)
                .put("fpgaHardwareVersionInfo", c.fpga).put("mcuHardwareVersionInfo", c.mcu)
                .put("fpgaVersion", "4.6.1.0").put("mcuVersion", "4.6.0.0"))
        }
        return out
    }

    private fun error(text: String) = JSONObject().put("errorDiscription", text)

    private fun reply(req: Frame, status: Int, body: JSONObject) =
        Frame(Frame.REPLY, req.sequence, req.what, req.type, req.action, status, body.toString().toByteArray())

    companion object {
        private val LOGIN = Triple(0, 0, 0)
    }
}
