// 示例 JS 书源（小说）：读的是 stubs/ 里的本地桩站点 StubSite，代替真实的小说网站；{{BASE}} 换成桩站点地址。
// 用到桥接 API：fetch / fetchWithHeaders / parseHtml(...).querySelector(All) / log。
var BASE = "{{BASE}}";

function getMeta() {
    return { name: "桩站小说（JS）", type: "novel", version: "1.0.0", author: "stub", desc: "本地桩站点的 JS 示例源", baseUrl: BASE };
}

function search(keyword, page) {
    var doc = parseHtml(fetch(BASE + "/novel/search?q=" + encodeURIComponent(keyword) + "&page=" + page));
    return doc.querySelectorAll(".book-item").map(function (item) {
        var a = item.querySelector(".title a");
        return {
            id: BASE + a.getAttribute("href"),
            title: a.text(),
            author: item.querySelector(".author").text(),
            cover: BASE + item.querySelector(".cover img").getAttribute("src"),
            desc: item.querySelector(".intro").text()
        };
    });
}

function detail(url) {
    var info = parseHtml(fetch(url)).querySelector(".book-info");
    return { author: info.querySelector(".author").text(), desc: info.querySelector(".intro").text() };
}

function chapterList(url) {
    var list = [];
    for (var a of parseHtml(fetch(url)).querySelectorAll("#chapters a")) {
        list.push({ title: a.text(), url: BASE + a.attr.href });
    }
    return list;
}

function content(url) {
    var lines = [];
    parseHtml(fetchWithHeaders(url, { Referer: BASE })).querySelectorAll("#content p").forEach(function (p) {
        lines.push(p.text());
    });
    log("content " + url + " : " + lines.length);
    return { text: lines.join("\n") };
}
