// Stand-in for the catalogue of the real novel / comic / video web sites that sources read:
// the works StubSite serves. Ids are unique across kinds (n = novel, c = comic, v = video).
package com.dalmeria.stubs

class Work(
    val id: String,
    val kind: String,
    val title: String,
    val author: String,
    val intro: String,
    val chapters: List<Part>,
    /** Charset of this work's detail / toc / chapter pages (the site of n2 is a GBK site). */
    val charset: String = "UTF-8",
)

/** A chapter: lines of text (novel), a number of image pages (comic); an episode (video) has neither. */
class Part(val title: String, val lines: List<String> = emptyList(), val pages: Int = 0)

object Catalogue {
    val works = listOf(
        Work(
            "n1", "novel", "青山行记", "林远舟", "少年离开山村，沿着古道走向远方的城池。",
            listOf(
                Part("第一章 山村", listOf(
                    "清晨的雾气还没有散开，村口的老槐树下已经坐满了人。",
                    "阿松背着一只旧竹篓，站在人群外面，听老人们说起山那边的城。",
                    "他说：“我想去看看。”",
                    "没有人笑他，只有风从山谷里吹上来，带着青草的味道。",
                )),
                Part("第二章 古道", listOf(
                    "古道上的石板被无数双脚磨得发亮。",
                    "阿松走了整整一天，才看见第一座驿站的灯火。",
                    "驿站的掌柜递给他一碗热汤，问他要去哪里。",
                    "“去青山城。”他回答，声音比自己想象的还要坚定。",
                )),
                Part("第三章 城门", listOf(
                    "第七天的黄昏，高大的城门终于出现在眼前。",
                    "守门的士兵打量着这个满身尘土的少年，挥手让他进去。",
                    "城里的街道比村里的河还要宽，灯笼一盏接一盏地亮起来。",
                )),
            ),
        ),
        Work(
            "n2", "novel", "江南雨夜", "沈听澜", "一间临河的小茶馆里，藏着一段旧事。",
            listOf(
                Part("第一章 茶馆", listOf(
                    "雨下了三天，河面上浮着一层灰白的水汽。",
                    "茶馆的门板半开着，炉子上的铜壶咕嘟作响。",
                    "掌柜的女儿把最后一盏灯点亮，抬头看见门外站着一个撑伞的人。",
                )),
                Part("第二章 旧信", listOf(
                    "那人从怀里取出一封发黄的信，轻轻放在桌上。",
                    "信封上的字迹已经模糊，只能认出“江南”两个字。",
                    "她的手停在半空，许久没有说话。",
                )),
                Part("第三章 天明", listOf(
                    "雨停的时候，天边露出一线鱼肚白。",
                    "撑伞的人已经走了，桌上只留下一只空茶杯。",
                    "她把信收进抽屉，推开窗，让清凉的风吹进屋里。",
                )),
            ),
            charset = "GBK",
        ),
        Work(
            "c1", "comic", "星海旅人", "白鲸工作室", "一艘小小的飞船在星海之间旅行。",
            listOf(Part("第1话 启航", pages = 3), Part("第2话 流星雨", pages = 4), Part("第3话 归途", pages = 2)),
        ),
        Work(
            "c2", "comic", "猫咪侦探社", "橘子", "三只猫咪开了一家侦探社，专接街坊邻里的小案子。",
            listOf(Part("第1话 丢失的鱼干", pages = 3), Part("第2话 神秘的脚印", pages = 3)),
        ),
        Work(
            "v1", "video", "山河纪录", "远山影像", "用镜头记录四季变换中的山川河流。",
            listOf(Part("第1集 春"), Part("第2集 夏"), Part("第3集 秋")),
        ),
        Work(
            "v2", "video", "厨房小记", "阿福", "每集十分钟，教你做一道家常菜。",
            listOf(Part("第1集 番茄炒蛋"), Part("第2集 红烧肉")),
        ),
    )

    /** Works of [kind] (null = every kind) whose title or author holds [keyword]; a blank keyword matches all. */
    fun search(keyword: String, kind: String?): List<Work> = works.filter {
        (kind.isNullOrBlank() || it.kind == kind) &&
            (keyword.isBlank() || it.title.contains(keyword.trim(), true) || it.author.contains(keyword.trim(), true))
    }

    fun find(id: String): Work? = works.firstOrNull { it.id == id }
}
