/*
 * Holds one constant HTML document whose inline script does all the work in the browser: it reads
 * the query string once, then calls poll, which fetches the stats with caching disabled, redraws
 * every widget from the JSON, and schedules itself again 500 ms later. The widget order follows
 * the show list (default fps,cps,ping,music,session), and unknown keys or missing fields produce
 * no pill. Scale is clamped to 1..4, so scale=9 renders at 4 and a non-number falls back to 1. A
 * failed fetch clears the widgets, while a non-OK response leaves the last drawing in place.
 */
package com.allavel.client.core.obs;

/**
 * The OBS browser-source page. It polls {@code /stats.json} and renders the
 * widgets selected by the {@code show}, {@code scale} and {@code layout} query
 * parameters.
 */
public final class ObsPage {

    /**
     * The private constructor keeps the class from being instantiated, since it only carries the
     * HTML constant. Inside that page, every label and value is set through textContent, so stats
     * strings appear as text rather than markup. The music bar width is 100*elapsed/length capped
     * at 100%, so 30 s of a 120 s track fills 25%. A length of 0 or below shows no bar.
     */
    private ObsPage() {}

    /** The entire overlay page. */
    public static final String HTML = "<!doctype html>\n"
            + "<html><head><meta charset=\"utf-8\"><title>Allavel Client widgets</title>\n"
            + "<style>\n"
            + "html,body{margin:0;background:transparent;font-family:'Segoe UI',system-ui,sans-serif;color:#f5f5f5}\n"
            + "#w{display:flex;flex-direction:column;align-items:flex-start;gap:6px;padding:8px;transform-origin:0 0}\n"
            + "#w.row{flex-direction:row;flex-wrap:wrap}\n"
            + ".p{background:rgba(12,12,12,.78);border:1px solid #262626;border-radius:8px;padding:6px 10px;"
            + "font-size:15px;line-height:1.25;text-shadow:0 1px 2px #000;white-space:nowrap}\n"
            + ".l{color:#a3a3a3;margin-right:6px}.v{font-weight:600;font-variant-numeric:tabular-nums}\n"
            + ".a{color:#22c55e}.bar{height:3px;background:#333;border-radius:2px;margin-top:4px}"
            + ".bar>i{display:block;height:3px;background:#22c55e;border-radius:2px}\n"
            + ".off{display:none}\n"
            + "</style></head><body><div id=\"w\"></div>\n"
            + "<script>\n"
            + "const q=new URLSearchParams(location.search);\n"
            + "const show=(q.get('show')||'fps,cps,ping,music,session').split(',').map(s=>s.trim().toLowerCase());\n"
            + "const w=document.getElementById('w');\n"
            + "const scale=Math.max(1,Math.min(4,parseFloat(q.get('scale'))||1));w.style.transform='scale('+scale+')';\n"
            + "if(q.get('layout')==='row')w.classList.add('row');\n"
            + "function el(t,c,x){const e=document.createElement(t);if(c)e.className=c;if(x!==undefined)e.textContent=x;return e}\n"
            + "function pill(label,value){const p=el('div','p');p.append(el('span','l',label),el('span','v',value));return p}\n"
            + "function draw(s){const L=s.labels||{};const out=[];\n"
            + " for(const k of show){\n"
            + "  if(k==='fps'&&s.fps!=null)out.push(pill(L.fps||'FPS',String(s.fps)));\n"
            + "  if(k==='cps'&&s.cps)out.push(pill(L.cps||'CPS',s.cps.left+' | '+s.cps.right));\n"
            + "  if(k==='ping'&&s.ping!=null&&s.ping>=0)out.push(pill(L.ping||'Ping',s.ping+' ms'));\n"
            + "  if(k==='music'&&s.music&&s.music.title){const p=el('div','p');p.append(el('span','l',L.music||'Now playing'),el('span','v',s.music.title));\n"
            + "   if(s.music.artist)p.append(el('span','l',' \\u00b7 '+s.music.artist));\n"
            + "   if(s.music.length>0){const b=el('div','bar'),i=el('i');i.style.width=Math.min(100,100*s.music.elapsed/s.music.length)+'%';b.append(i);p.append(b)}\n"
            + "   out.push(p)}\n"
            + "  if(k==='session'&&s.session){const x=s.session;\n"
            + "   out.push(pill(L.time||'Time',x.time));out.push(pill(L.deaths||'Deaths',String(x.deaths)));\n"
            + "   out.push(pill(L.blocks||'Blocks mined',String(x.blocks)));out.push(pill(L.distance||'Distance',x.distance))}\n"
            + " }\n"
            + " w.replaceChildren(...out)}\n"
            + "async function poll(){try{const r=await fetch('/stats.json',{cache:'no-store'});if(r.ok)draw(await r.json())}catch(e){w.replaceChildren()}\n"
            + " setTimeout(poll,500)}\n"
            + "poll();\n"
            + "</script></body></html>\n";
}
