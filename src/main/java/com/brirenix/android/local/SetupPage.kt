/*
 * Builds the device's local setup page as one self-contained HTML string with inline CSS and
 * script. render fills a fixed header, a device info table and the cloud pairing form from a
 * SetupInfo snapshot. It then splices in optional sections, each returning an empty string when
 * its flag or data is absent; the engineer block is reached only through the gateway section. The
 * shown SetupInfo text values pass through esc before reaching markup. The embedded script posts
 * JSON to /api endpoints, shows each reply in that section's message element, and reloads the page
 * after most successful saves.
 */
package com.brirenix.android.local

/**
 * Setup page HTML. Dynamic values are HTML-escaped before they are placed into the page.
 */
object SetupPage {

    /**
     * Output order is header, info table, cloud form, then local server, rotation, display,
     * autostart and gateway sections. Values are fixed at render time, so the script reloads after
     * saves to show new state; only the cloud state text is refreshed in place, by polling
     * /api/cloud every three seconds. The PIN field and unpair button exist only when paired,
     * while an unpaired device autofocuses the code field instead.
     */
    fun render(i: SetupInfo): String {
        // Escaped once and reused in the title, heading and about line, so the edition title
        // cannot inject markup in any of them.
        val product = esc(i.edition.title)

        // A Kotlin raw string, so each ${...} is evaluated while rendering, and a dollar sign
        // followed by a name or brace added to the script would be read as Kotlin interpolation.
        // In the script, post() resolves to {ok, j} on any HTTP reply, with j falling back to {}
        // for non-JSON bodies, so reading r.j.message cannot throw. pinVal() returns '' when no
        // PIN field was rendered. bind() skips ids whose section is absent and, being a function
        // declaration, works above its definition. The code field is normalized while typing:
        // "ab12cd34x" becomes "AB12-CD34".
        return """<!DOCTYPE html>
<html lang="ru"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>$product — настройка</title>
<style>
body{font-family:system-ui,Arial,sans-serif;margin:0;padding:16px;background:#0f172a;color:#e2e8f0;max-width:560px}
h1{font-size:20px;margin:0 0 12px}h2{font-size:16px;margin:20px 0 8px}
table{border-collapse:collapse;width:100%;font-size:14px}th{text-align:left;color:#94a3b8;font-weight:normal;padding:3px 8px 3px 0;white-space:nowrap}td{padding:3px 0;word-break:break-all}
label{display:block;margin:10px 0 4px;color:#94a3b8;font-size:14px}
input{width:100%;box-sizing:border-box;padding:10px;font-size:16px;border-radius:6px;border:1px solid #334155;background:#1e293b;color:#f8fafc}
button{margin-top:14px;padding:10px 16px;min-height:44px;font-size:16px;border:0;border-radius:6px;background:#3b82f6;color:#fff;cursor:pointer}
details{margin-top:22px;border-top:1px solid #334155;padding-top:8px}summary{cursor:pointer;color:#cbd5e1;font-size:15px;padding:10px 0;min-height:24px}
#code{font-size:22px;letter-spacing:.12em;text-transform:uppercase}
button.sec{background:#475569}#msg{margin-top:12px;min-height:20px}.ok{color:#4ade80}.err{color:#f87171}
.state{padding:8px 10px;border-radius:6px;background:#1e293b}
.row{display:flex;gap:8px}.row>div{flex:1}
#vpmsg,#cpwmsg,#pmmsg{margin-top:8px;min-height:18px}
textarea{width:100%;box-sizing:border-box;min-height:140px;padding:8px;font:13px monospace;border-radius:6px;border:1px solid #334155;background:#1e293b;color:#f8fafc}
</style></head><body>
<h1>${product} — настройка</h1>
<p id="about" style="color:#94a3b8;font-size:13px;margin:-6px 0 10px">$product (ранее ${esc(i.edition.formerTitle)}) — семейство LED Cloud Player</p>
<table>
${infoRow("Версия", i.appVersion)}
${infoRow("ID устройства", i.deviceId)}
${infoRow("Модель", i.model)}
${infoRow("Android", i.android)}
${infoRow("Разрешение", i.resolution)}
${infoRow("IP", i.ips.joinToString(", ").ifEmpty { "нет сети" })}
${infoRow("Контент", i.contentState)}
</table>
<h2>Облако</h2>
<div class="state">Состояние: <b id="state">${esc(i.cloudState)}</b>${i.deviceName?.let { " (${esc(it)})" } ?: ""}</div>
<form id="f" autocomplete="off">
<label for="server">Адрес сервера</label>
<input id="server" name="server" value="${esc(i.serverUrl)}" inputmode="url">
<label for="code">Код сопряжения</label>
<input id="code" name="code" placeholder="XXXX-XXXX" autocapitalize="characters" autocomplete="off" maxlength="12"${if (i.paired) "" else " autofocus"}>
${if (i.paired) """<label for="pin">PIN с экрана устройства</label>
<input id="pin" name="pin" inputmode="numeric" maxlength="6" placeholder="6 цифр">""" else ""}
<button type="submit">Подключить</button>
${if (i.paired) """<button type="button" class="sec" id="unpair">Отвязать</button>""" else ""}
</form>
<div id="msg"></div>
<p style="color:#94a3b8;font-size:13px">${
            if (i.paired)
                "Устройство уже привязано. Для перепривязки или отвязки нужен PIN с экрана устройства " +
                    "(или удалите экран в LED Cloud)."
            else
                "Где взять код: в LED Cloud откройте «Экраны» → «Добавить экран» (для нового экрана) " +
                    "или кнопку «Новый код / токен» на странице экрана. Код действует 24 часа."
        }</p>
${localServerSection(i)}
${rotationSection(i)}
${displaySection(i)}
${autostartSection(i)}
${gatewaySection(i)}
<script>
var codeEl=document.getElementById('code');
codeEl.addEventListener('input',function(){var v=codeEl.value.toUpperCase().replace(/[^A-Z0-9]/g,'').slice(0,8);codeEl.value=v.length>4?v.slice(0,4)+'-'+v.slice(4):v;});
var msg=document.getElementById('msg');
function show(ok,t){msg.className=ok?'ok':'err';msg.textContent=t;}
function post(path,data){
 return fetch(path,{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify(data)})
  .then(function(r){return r.json().catch(function(){return {};}).then(function(j){return {ok:r.ok,j:j};});});
}
document.getElementById('f').addEventListener('submit',function(e){
 e.preventDefault();show(true,'Подключение…');
 post('/api/pair',{server_url:document.getElementById('server').value,code:document.getElementById('code').value,pin:pinVal()})
  .then(function(r){if(r.ok){show(true,'Готово: устройство привязано'+(r.j.name?' к «'+r.j.name+'»':''));document.getElementById('code').value='';setTimeout(function(){location.reload();},1500);}else{show(false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){show(false,'Нет связи с устройством');});
});
function pinVal(){var p=document.getElementById('pin');return p?p.value:'';}
var ub=document.getElementById('unpair');
if(ub)ub.addEventListener('click',function(){
 if(!confirm('Отвязать устройство от облака?'))return;
 post('/api/unpair',{pin:pinVal()})
  .then(function(r){show(r.ok,r.ok?'Устройство отвязано':(r.j.message||r.j.error||'Ошибка'));})
  .catch(function(){show(false,'Нет связи с устройством');});
});
function note(id,ok,t){var e=document.getElementById(id);e.className=ok?'ok':'err';e.textContent=t;}
function vpv(id){return document.getElementById(id).value.trim();}
bind('vpsave',function(){
 post('/api/viewport',{pin:pinVal(),x:vpv('vx'),y:vpv('vy'),width:vpv('vw'),height:vpv('vh')})
  .then(function(r){if(r.ok){note('vpmsg',true,'Сохранено');setTimeout(function(){location.reload();},800);}else{note('vpmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('vpmsg',false,'Нет связи с устройством');});
});
bind('vpreset',function(){
 post('/api/viewport',{pin:pinVal(),reset:true})
  .then(function(r){if(r.ok){note('vpmsg',true,'Локальная настройка сброшена');setTimeout(function(){location.reload();},800);}else{note('vpmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('vpmsg',false,'Нет связи с устройством');});
});
bind('pmsave',function(){
 post('/api/pitch_map',{pin:pinVal(),json:document.getElementById('pm').value})
  .then(function(r){if(r.ok){note('pmmsg',true,'Сохранено');setTimeout(function(){location.reload();},800);}else{note('pmmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('pmmsg',false,'Нет связи с устройством');});
});
bind('pmreset',function(){
 post('/api/pitch_map',{pin:pinVal(),reset:true})
  .then(function(r){if(r.ok){note('pmmsg',true,'Локальная настройка сброшена');setTimeout(function(){location.reload();},800);}else{note('pmmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('pmmsg',false,'Нет связи с устройством');});
});
bind('cpwsave',function(){
 var p=document.getElementById('cpw');
 post('/api/controller/password',{pin:pinVal(),password:p.value})
  .then(function(r){if(r.ok){p.value='';note('cpwmsg',true,r.j['default']?'Используется заводской пароль':'Пароль сохранён');}else{note('cpwmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('cpwmsg',false,'Нет связи с устройством');});
});
function bind(id,fn){var e=document.getElementById(id);if(e)e.addEventListener('click',fn);}
bind('rotsave',function(){
 post('/api/rotation',{pin:pinVal(),rotation:document.getElementById('rot').value||null})
  .then(function(r){if(r.ok){note('rotmsg',true,'Сохранено');setTimeout(function(){location.reload();},800);}else{note('rotmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('rotmsg',false,'Нет связи с устройством');});
});
bind('homesave',function(){
 post('/api/home',{pin:pinVal(),enabled:document.getElementById('home').checked})
  .then(function(r){if(r.ok){note('homemsg',true,'Сохранено');setTimeout(function(){location.reload();},800);}else{note('homemsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('homemsg',false,'Нет связи с устройством');});
});
bind('dispsave',function(){
 post('/api/display',{pin:pinVal(),brightness_mode:document.getElementById('bmode').value,power_off_mode:document.getElementById('pmode').value})
  .then(function(r){if(r.ok){note('dispmsg',true,'Сохранено');setTimeout(function(){location.reload();},800);}else{note('dispmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('dispmsg',false,'Нет связи с устройством');});
});
bind('dispperm',function(){
 post('/api/display',{pin:pinVal(),brightness_mode:'system',open_permission:true})
  .then(function(r){note('dispmsg',r.ok,r.ok?(r.j.message||'Открыто на устройстве'):(r.j.message||r.j.error||'Ошибка'));})
  .catch(function(){note('dispmsg',false,'Нет связи с устройством');});
});
bind('lclpair',function(){
 if(!confirm('Подключить плеер к LED Cloud Local?'))return;
 post('/api/local_server/pair',{pin:pinVal()})
  .then(function(r){note('lclmsg',r.ok,r.ok?'Подключено':(r.j.message||r.j.error||'Ошибка'));if(r.ok)setTimeout(function(){location.reload();},1500);})
  .catch(function(){note('lclmsg',false,'Нет связи с устройством');});
});
bind('lclcode',function(){
 var p=pinVal()||prompt('PIN с экрана устройства');
 post('/api/local_server/setup_code',{pin:p})
  .then(function(r){note('lclmsg',r.ok,r.ok?('Код первой настройки: '+r.j.setup_code+' — откройте http://<адрес устройства>:8790/cloud/setup'):(r.j.message||r.j.error||'Ошибка'));})
  .catch(function(){note('lclmsg',false,'Нет связи с устройством');});
});
function gwRevoke(data){
 data.pin=document.getElementById('gwpin').value||pinVal();
 post('/api/gw/revoke',data)
  .then(function(r){if(r.ok){note('gwmsg',true,'Доступ отозван: '+r.j.revoked);setTimeout(function(){location.reload();},800);}else{note('gwmsg',false,r.j.message||r.j.error||'Ошибка');}})
  .catch(function(){note('gwmsg',false,'Нет связи с устройством');});
}
Array.prototype.forEach.call(document.querySelectorAll('.gwrev'),function(b){b.addEventListener('click',function(){gwRevoke({id:b.getAttribute('data-id')});});});
bind('gwrevall',function(){if(confirm('Отозвать доступ у всех сопряжённых по PIN устройств?'))gwRevoke({all:true});});
function poll(){fetch('/api/cloud').then(function(r){return r.json();}).then(function(j){document.getElementById('state').textContent=j.state_text;}).catch(function(){});}
setInterval(poll,3000);
</script>
</body></html>
"""
    }

    /**
     * Shown only when SetupInfo carries a local server description; the network URL is added to
     * the text only when non-empty. lclpair confirms, posts to /api/local_server/pair and reloads
     * 1.5 s after success. lclcode prompts for the PIN when the PIN field is empty, then displays
     * the returned setup_code.
     */
    private fun localServerSection(i: SetupInfo): String {
        if (i.localServer.isEmpty()) return ""
        return """<h2>LED Cloud Local (без интернета)</h2>
<div class="state">Сервер: <b>${esc(i.localServer)}</b></div>
<p style="color:#94a3b8;font-size:13px">Локальная версия облака работает прямо на устройстве или в вашей сети. Плеер на том же устройстве подключается к ней сам; к серверу в сети — по коду сопряжения из его панели${if (i.localServerUrl.isNotEmpty()) " (" + esc(i.localServerUrl) + ")" else ""}.</p>
<button type="button" id="lclpair">Подключить к LED Cloud Local</button>
<button type="button" class="sec" id="lclcode">Показать код первой настройки (нужен PIN)</button>
<div id="lclmsg"></div>"""
    }

    /**
     * Wraps the viewport, pitch_map and controller cards in a collapsible block that starts open
     * on paired devices. Its only caller is gatewaySection, so these cards appear only for
     * editions with controllerFeatures.
     */
    private fun controllerSection(i: SetupInfo): String {
        return """<details${if (i.paired) " open" else ""}><summary>Для инженера: область вывода, разный шаг пикселя, пароль контроллера</summary>
${viewportSection(i)}
${pitchMapSection(i)}
${controllerCard(i)}
</details>"""
    }

    /**
     * The password field is never prefilled; the label only tells whether the factory password is
     * in use. Saving an empty field posts an empty password. The script then reads the reply's
     * "default" flag to report whether the factory password is active, clearing the field on
     * success.
     */
    private fun controllerCard(i: SetupInfo): String {
        return """<h2>Контроллер NovaStar</h2>
<div class="state">Состояние: <b>${esc(i.controllerState.ifEmpty { "нет данных" })}</b></div>
<label for="cpw">Пароль контроллера (admin)${if (i.controllerPasswordDefault) " — сейчас заводской" else " — задан"}</label>
<input id="cpw" type="password" autocomplete="new-password" placeholder="пусто = заводской пароль">
<button type="button" id="cpwsave">Сохранить пароль</button>
<div id="cpwmsg"></div>
<p style="color:#94a3b8;font-size:13px">Пароль хранится только на устройстве и в облако не передаётся.</p>"""
    }

    /**
     * The locally stored JSON is escaped into the textarea, and the browser decodes it back to the
     * literal text, so the user edits raw JSON; the textarea is empty without a local setting.
     * pmsave posts the textarea text unparsed as "json", and pmreset posts reset:true.
     */
    private fun pitchMapSection(i: SetupInfo): String {
        return """<h2>Разный шаг пикселя (pitch_map)</h2>
<div class="state">Сейчас: <b>${esc(i.pitchMapEffective.ifEmpty { "выключено (вывод в область LED)" })}</b></div>
<p style="color:#94a3b8;font-size:13px">Кабинеты одного физического размера с разным разрешением: контент рисуется на холсте по физической раскладке, каждая ячейка холста (src) масштабируется в прямоугольник своей карты (dst, пиксели окна). Формат: {"canvas":{"width","height"},"cells":[{"port","index","src":{x,y,width,height},"dst":{x,y,width,height}}]}. Локальная настройка важнее облака.${pinNote(i)}</p>
<textarea id="pm" spellcheck="false" placeholder="{&quot;canvas&quot;:{&quot;width&quot;:256,&quot;height&quot;:256},&quot;cells&quot;:[…]}">${esc(i.pitchMapLocal ?: "")}</textarea>
<button type="button" id="pmsave">Сохранить pitch_map</button>
<button type="button" class="sec" id="pmreset">Сбросить</button>
<div id="pmmsg"></div>"""
    }

    /**
     * The four inputs take the slots of viewportLocal in the order x, y, width, height via
     * renderVp. The script sends the trimmed strings as they are, without numeric parsing. The
     * effective value shown above them can differ from the inputs when the active viewport comes
     * from the cloud or the controller.
     */
    private fun viewportSection(i: SetupInfo): String {
        return """<h2>Область вывода на LED</h2>
<div class="state">Сейчас: <b id="vpnow">${esc(i.viewportEffective.ifEmpty { "всё окно" })}</b></div>
<p style="color:#94a3b8;font-size:13px">Контроллер выводит на экран только часть окна. Локальная настройка важнее настройки из облака и размера, прочитанного из контроллера.${pinNote(i)}</p>
<div class="row">
<div><label for="vx">X</label><input id="vx" inputmode="numeric" value="${renderVp(i, 0)}"></div>
<div><label for="vy">Y</label><input id="vy" inputmode="numeric" value="${renderVp(i, 1)}"></div>
<div><label for="vw">Ширина</label><input id="vw" inputmode="numeric" value="${renderVp(i, 2)}"></div>
<div><label for="vh">Высота</label><input id="vh" inputmode="numeric" value="${renderVp(i, 3)}"></div>
</div>
<button type="button" id="vpsave">Сохранить область</button>
<button type="button" class="sec" id="vpreset">Сбросить</button>
<div id="vpmsg"></div>"""
    }

    /**
     * Returns "" for editions without controllerFeatures, which also hides the engineer block
     * appended at the end of this section.
     */
    private fun gatewaySection(i: SetupInfo): String {
        if (!i.edition.controllerFeatures) return ""

        // Spans all four columns so the placeholder row lines up under the header row.
        val gwRows = if (i.gatewayPeers.isEmpty()) {
            """<tr><td colspan="4" style="color:#94a3b8">нет сопряжённых по PIN устройств</td></tr>"""
        } else {
            // Each peer is a loosely typed map. A missing key renders as an empty cell instead of
            // failing, and every field is escaped, including the id carried in data-id for the
            // revoke button.
            i.gatewayPeers.joinToString("\n") { p ->
                val id = esc(p["id"]?.toString() ?: "")
                val caller = esc(p["caller"]?.toString() ?: "")
                val ip = esc(p["ip"]?.toString() ?: "")
                // Turns an ISO-style UTC timestamp into a readable one by swapping the "T"
                // separator for a space and dropping a trailing "Z"; the column header already
                // says UTC. Values in other formats pass through unchanged apart from escaping.
                val last = esc(p["last_used"]?.toString()?.replace('T', ' ')?.removeSuffix("Z") ?: "")
                """<tr><td>$caller</td><td>$ip</td><td>$last</td><td><button type="button" class="sec gwrev" data-id="$id" style="margin:0;min-height:32px;padding:4px 10px">Отозвать</button></td></tr>"""
            }
        }

        // Revoking takes the PIN from the gateway PIN field first and falls back to the pairing
        // PIN field. A row button sends {id}, "revoke all" sends {all:true} after a confirm, and
        // the page reloads 0.8 s after success.
        return """<h2>Доступ для других устройств</h2>
<div class="state">Шлюз контроллера: <b>${esc(i.gatewayState.ifEmpty { "нет данных" })}</b></div>
<p style="color:#94a3b8;font-size:13px">Контроллером владеет это приложение. Настольный BrireNix и другие компьютеры работают с контроллером через него (а не своим сеансом), поэтому больше не мешают друг другу. С облаком доступ выдаётся автоматически; без интернета — сопряжение по PIN с экрана устройства: в программе укажите адрес этого устройства (порт 8780) и PIN.</p>
<table id="gwpeers"><tr><th>Устройство</th><th>IP</th><th>Последний доступ (UTC)</th><th></th></tr>
$gwRows
</table>
<label for="gwpin">PIN с экрана устройства (для отзыва доступа)</label>
<input id="gwpin" inputmode="numeric" maxlength="6" placeholder="6 цифр">
<button type="button" class="sec" id="gwrevall">Отозвать все</button>
<div id="gwmsg"></div>
${controllerSection(i)}"""
    }

    private fun autostartSection(i: SetupInfo): String {
        // Autostart help and controls are rendered for TV editions only.
        if (!i.edition.isTv) return ""
        val product = esc(i.edition.title)
        // The home-screen checkbox and its save button appear only when homeSupported; homesave
        // posts the checkbox state as "enabled".
        return """<h2>Автозапуск после включения</h2>
<div class="state">Сейчас: <b>${esc(i.autostartState.ifEmpty { "нет данных" })}</b></div>
<p style="color:#94a3b8;font-size:13px">Android 10+ открывает плеер сам после включения, только если выдано разрешение «Поверх других приложений» (Настройки → Приложения → Специальный доступ → Поверх других приложений → $product → Разрешить; на устройстве: долгое OK → «Автозапуск»). Другой способ — «домашний экран»: плеер станет лаунчером и Android запустит его сам. Отменить: выключите здесь или в меню на устройстве, затем выберите прежний лаунчер (Настройки → Приложения → Приложения по умолчанию → Главный экран).</p>
${if (i.homeSupported) """<label><input type="checkbox" id="home" style="width:auto"${if (i.homeEnabled) " checked" else ""}> Запускать как домашний экран</label>
<button type="button" id="homesave">Сохранить</button>
<div id="homemsg"></div>""" else ""}"""
    }

    private fun displaySection(i: SetupInfo): String {
        // No display section at all when the device reports no display state.
        if (i.displayState.isEmpty()) return ""

        // Suffix for the sentence about the system settings permission. When it is not granted,
        // the extra button below posts open_permission so the device opens that permission screen
        // itself.
        val permNote = if (i.systemBrightnessAllowed) {
            " (выдано)"
        } else {
            " (НЕ выдано — кнопка ниже откроет его экран на устройстве)"
        }

        // Both selects come from renderSel, whose option values are the keys posted as
        // brightness_mode and power_off_mode. The permission button is omitted once
        // systemBrightnessAllowed is true.
        return """<h2>Дисплей: яркость, звук, «экран выкл»</h2>
<div class="state">Сейчас: <b>${esc(i.displayState)}</b></div>
<p style="color:#94a3b8;font-size:13px">Яркость и громкость задаются из облака (команды и расписания яркости/громкости/питания — работают и без интернета, по последнему манифесту). «Окно плеера» меняет яркость только поверх контента плеера; «системная» меняет яркость экрана в настройках Android — для этого на устройстве нужно разрешение «Изменение системных настроек»$permNote. Перезагрузить само устройство обычное приложение не может — доступен перезапуск приложения.${pinNote(i)}</p>
<label for="bmode">Яркость из облака</label>
${renderSel("bmode", i.brightnessMode, listOf("window" to "окно плеера", "system" to "системная яркость экрана"))}
<label for="pmode">«Экран выкл» (расписание питания и команда)</label>
${renderSel("pmode", i.powerOffMode, listOf(
            "black" to "чёрная картинка",
            "dim" to "чёрная картинка + минимальная подсветка",
            "sleep" to "чёрная + мин. подсветка + разрешить системе погасить экран",
        ))}
<button type="button" id="dispsave">Сохранить</button>
${if (i.systemBrightnessAllowed) "" else """<button type="button" class="sec" id="dispperm">Открыть разрешение на устройстве</button>"""}
<div id="dispmsg"></div>"""
    }

    private fun rotationSection(i: SetupInfo): String {
        // Falls back to "0°" when no effective rotation is known.
        val now = esc(i.rotationEffective.ifEmpty { "0°" })
        // The interface rotation line appears only when reported and carries its own trailing
        // newline, so nothing is left behind when it is empty.
        val uiRow = if (i.uiRotation.isEmpty()) {
            ""
        } else {
            """<div class="state">Поворот интерфейса плеера: <b id="uirotnow">${esc(i.uiRotation)}</b></div>
"""
        }
        val tvHint = if (i.edition.isTv) {
            """ На самом устройстве: долгое нажатие OK на пульте (или кнопка «Меню») → «Поворот экрана»."""
        } else {
            ""
        }

        // The first option has an empty value meaning "follow the cloud". The script sends
        // value||null, so that option posts rotation:null, while a degree is posted as a string
        // such as "90". "0" is a non-empty string and therefore truthy, so 0° is still sent rather
        // than collapsing to null.
        return """<h2>Поворот изображения</h2>
<div class="state">Сейчас: <b id="rotnow">$now</b></div>
$uiRow<p style="color:#94a3b8;font-size:13px">Для экранов, повешенных вертикально (портрет): поворачивается всё изображение плеера, включая этот экран статуса; системный поворот Android не используется. Локальная настройка важнее поворота из облака (layout.rotation).${pinNote(i)}$tvHint</p>
<label for="rot">Поворот</label>
<select id="rot" style="width:100%;padding:10px;font-size:16px;border-radius:6px;border:1px solid #334155;background:#1e293b;color:#f8fafc">
${renderRotOpt(i, null, "как в облаке")}${renderRotOpt(i, 0, "0°")}${renderRotOpt(i, 90, "90° (по часовой)")}${renderRotOpt(i, 180, "180°")}${renderRotOpt(i, 270, "270° (против часовой)")}
</select>
<button type="button" id="rotsave">Сохранить поворот</button>
<div id="rotmsg"></div>"""
    }

    // PIN hint appended to section descriptions once the device is paired.
    private fun pinNote(i: SetupInfo): String {
        // Starts with a space so it can follow a sentence directly. Unpaired devices show no PIN
        // field, so they get no hint.
        return if (i.paired) {
            " Изменение требует PIN с экрана устройства (поле PIN выше)."
        } else {
            ""
        }
    }

    private fun renderVp(i: SetupInfo, idx: Int): String {
        // A missing viewport or an index past its end yields "", leaving the input blank; for
        // example, a viewportLocal of [0, 0, 1920] gives "" for the height at idx 3.
        return i.viewportLocal?.getOrNull(idx)?.toString() ?: ""
    }

    private fun renderRotOpt(i: SetupInfo, value: Int?, label: String): String {
        // A null value matches a null rotationLocal, so with no local rotation the "as in cloud"
        // option is selected; with rotationLocal 90, only the 90° option gets " selected".
        val selected = if (i.rotationLocal == value) " selected" else ""
        // A null value renders as an empty value attribute, which the script maps back to null.
        return """<option value="${value ?: ""}"$selected>$label</option>"""
    }

    private fun renderSel(id: String, current: String, options: List<Pair<String, String>>): String {
        // Only labels are escaped here; values and ids come from literals in this file. If current
        // matches no value, no option is marked and the browser shows the first one.
        val opts = options.joinToString("") { (value, label) ->
            val sel = if (value == current) " selected" else ""
            """<option value="$value"$sel>${esc(label)}</option>"""
        }
        return """<select id="$id" style="width:100%;padding:10px;font-size:16px;border-radius:6px;border:1px solid #334155;background:#1e293b;color:#f8fafc">$opts</select>"""
    }

    /**
     * Both the row label and its value are escaped before being placed in the static device info
     * table.
     */
    private fun infoRow(k: String, v: String): String =
        "<tr><th>${esc(k)}</th><td>${esc(v)}</td></tr>"

    /**
     * Escapes the five HTML-special characters so any value is safe both as element text and
     * inside a double- or single-quoted attribute; "&" must be handled per character like the
     * rest, never pre-escaped, or existing entities would be doubled (e.g. "a&b" becomes
     * "a&amp;b", "&amp;" becomes "&amp;amp;"). Output is at least as long as the input, hence the
     * initial capacity.
     */
    fun esc(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '&' -> append("&amp;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }
}
