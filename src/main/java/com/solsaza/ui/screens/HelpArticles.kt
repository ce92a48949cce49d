/*
 * Holds the fixed help text for the screens package: a few file-private string constants, two
 * public title constants, and HelpDirectory, a read-only list of HelpArticle entries. Each entry
 * pairs a title, a free-text category, Markdown-style body text and a list of keyword tags. Four
 * entries also set minimumTierToShow from UserTier. Only the beta revision entry builds its body
 * from the private constants; every other entry writes its text inline. The file declares no
 * functions, so every value is fixed when it is compiled or first initialized, and no call order
 * matters.
 */
package com.solsaza.ui.screens

import com.solsaza.core.UserTier

/**
 * This value is built only from string literals joined with +, and Kotlin folds such joins at
 * compile time, which is why it can stay a const val. Adding any non-constant piece, such as a
 * function call or trimIndent, would stop it compiling as const. Newlines are written as \n
 * escapes, so there is no indentation to strip. Each list line has the same shape: a dash, the
 * build number, the revision in parentheses, then the commit label, newest first. The opening
 * sentence currently names the same build as the first list line. The string ends with a single
 * newline, and the footer builds on it.
 */
private const val BETA_REVISION_HELP_BODY =
    "**Current sideload:** **0.9.0-beta3.133** (Android build **133**). Beta revision increases by **0.01** on each project commit.\n\n" +
        "**Recent revisions (newest first):**\n\n" +
        "- Build 133 (0.9.0-beta3.133) — **Commit:** checkpoint before checking out Split-Tiers\n" +
        "- Build 132 (0.9.0-beta3.132) — **Commit:** checkpoint before checking out Split-Tiers\n" +
        "- Build 131 (0.9.0-beta3.131) — **Commit:** separate logo upload to the doc host with HTTPS serving on view\n" +
        "- Build 130 (0.9.0-beta3.130) — **Commit:** fix beta feedback email\n" +
        "- Build 124 (0.9.0-beta3.124) — **Commit:** fix beta feedback email\n" +
        "- Build 123 (0.9.0-beta3.123) — **Commit:** Add beta deploy runbook and document the full sideload-to-FTP workflow.\n" +
        "- Build 122 (0.9.0-beta3.122) — **Commit:** Add beta deploy runbook and document the full sideload-to-FTP workflow.\n" +
        "- Build 121 (0.9.0-beta3.121) — **Commit:** Fixed calendar green highlight not following the new date\n"

/**
 * This text is appended after the body in the beta revision article's content. The body ends with
 * one \n and this string opens with two, so three newlines separate the last list line from the
 * footer text. That leaves a blank line before the footer paragraph. The two halves of this
 * constant are joined with + and have no newline between them, so they read as one paragraph.
 * Because the footer is a separate constant, the revision list in the body can be rewritten
 * without touching this closing text.
 */
private const val BETA_REVISION_HELP_FOOTER =
    "\n\nFull dated history: **Beta 3 changes** on the N78-Ops website (linked from the marketing page). " +
        "In-app version appears on the dashboard footer and below this Help list."

/**
 * Being public and const, this value can be used from other files. It is identical, character for
 * character, to the title literal of the accident protection entry in HelpDirectory. That entry
 * spells the string out instead of using this constant, so editing either one alone makes them
 * differ, and any comparison of titles by equality would then miss. The Settings quick reference
 * body also mentions this exact title in bold as a pointer to the article, so a rename has to be
 * repeated there too.
 */
const val ACCIDENT_PROTECTION_ARTICLE_TITLE = "Accident protection (confirm first)"

/**
 * This constant is public and const like the accident protection title, and it must stay identical
 * to the title literal of the icon guide entry in HelpDirectory. That entry repeats the text
 * rather than referring to this constant. The ampersand and parentheses are ordinary characters
 * inside a Kotlin string, so nothing needs escaping. The Quick start body mentions this exact
 * title in bold, so renaming the article means updating that text, this constant and the entry's
 * title together.
 */
const val ICON_GUIDE_ARTICLE_TITLE = "Icon guide (toolbar & common actions)"

/**
 * Entries keep the order written here, and category is a free string, so the entries of one
 * category are not contiguous. Basics items appear both before and after the Security ones, and a
 * Start here item comes near the end. Articles point to one another by bold title text, so
 * renaming a title means editing every mention. Four entries set minimumTierToShow (one
 * PROFESSIONAL, three PREMIUM); the rest take HelpArticle's default. Raw bodies go through
 * trimIndent, which drops the blank first and last lines and the twelve-space common indent.
 * Inside these strings, a $ followed by a letter or { would start a template, but $0.05 stays
 * literal.
 */
val HelpDirectory = listOf(
    HelpArticle(
        title = "Stay focused on the work",
        category = "Start here",
        content = """
            N78-Ops is your **on-phone business desk** for trades and solo service work. It handles **tracking, ordering, and paperwork** so you can stay on the tools, the road, and the customer.

            **What N78-Ops does for you**

            **Morning clarity — Today**
            • One screen for **money in vs money out** this month (a quick snapshot, not full accounting).
            • **Estimate drafts**, quotes **waiting on the customer**, **approved** jobs that still need a date, and **jobs scheduled for today**—sorted by **one priority order** so the hottest income is never buried.
            • A plain **next step** on every row (optional **one-tap** action when Assisted mode is on).

            **Clients, quotes, and the job pipeline**
            • **Clients** and **Leads** in one place with contact shortcuts.
            • Build **quotes** with your catalog, taxes, and terms; **lock** before you send; track **Sent → Approved → Scheduled → Done → Paid** with colors you learn once.
            • **Quotes** and **Clients** use the same priority sort as **Today**—open a row and land on the quote that matters most.

            **Calendar that respects how you work**
            • Your **work week**, **hours**, **prep**, **buffers**, and **drive time** shape booking.
            • **Repeating visits** — weekly, every-other-weekday, and monthly patterns from **Schedule**.
            • See **jobs from N78-Ops** on the month grid; optional overlap awareness when device calendars are available.
            • Save the schedule **in the app first**—your record stays correct even if the phone calendar is offline.

            **Money, records, and handoff**
            • Log **expenses** and tie mileage where your plan allows.
            • **Payment milestones** on Premium — split quotes with due dates; **Today** shows open deposits.
            • **Copy me on customer comms** from **Settings → Profile** (default off).
            • **Business status** and **insights** on higher plans for revenue picture and goals.
            • **Accountant ZIP packs** and portable backups when your plan includes them (tier-dependent).
            • **Backups** you control—portable files and optional cloud on Premium.

            **Quote priority strategy (declared)**
            One score sorts every open-quote list: **status tier first** (Expired → Scheduled → … → Paid), then **urgency within that status**. Dollar amount never jumps tiers. Full rules: **Help → Quote priority strategy**.

            **Settings that stop silent income loss**
            Under **Settings → Scheduling → Quotes & automation**:
            • **Auto-follow-up** — how long after **Sent** before follow-up work jumps up the list.
            • **Draft quote reminder** — how long a **Draft** can sit before it demands attention.
            • **Quote validity** — when old estimates stop competing with real pipeline work.

            Tune those three so **Today** and **Quotes** match how aggressively you want to be nudged—without living in the app all day.

            **What stays on you (by design)**
            • The **physical job** and customer relationships.
            • **Collecting payment** (cash, check, card reader, invoice link—your tools).
            • **Tax filing and legal compliance**—N78-Ops is operational software, not professional advice.

            **Where to go next**
            • **Quick start** — shortest path client → quote → schedule → paid.
            • **Quote priority strategy** — declared sort order (status, then urgency).
            • **Settings quick reference** — every gear-menu label explained.

            Open **Today** once a day, trust the sort order, and touch what’s on top—that’s the loop N78-Ops is designed around.
        """.trimIndent(),
        tags = listOf(
            "focus", "work", "overview", "value", "today", "quotes", "clients", "calendar",
            "schedule", "expenses", "backup", "income", "pipeline", "solo", "operator",
            "marketing", "what", "does"
        )
    ),
    HelpArticle(
        title = "Beta revisions (sideload)",
        category = "Start here",
        content = BETA_REVISION_HELP_BODY + BETA_REVISION_HELP_FOOTER,
        tags = listOf("beta", "revision", "changelog", "sideload", "build", "version", "what's new", "changes")
    ),
    HelpArticle(
        title = "Workflow helpers",
        category = "Start here",
        content = """
            N78-Ops includes **built-in support** so quotes and jobs move forward instead of stalling. Read **Stay focused on the work** first for the full picture of what the app handles for you.

            • **Schedule-aware workflow** — **Settings → Scheduling**: work days, hours, buffers, trip defaults, and **Quotes & automation** (follow-up, draft reminder, validity).
            • **Repeating visits** — on **Schedule**, use **Repeat** for weekly, every-other-weekday, or monthly patterns (**Repeating jobs on the calendar**).
            • **Today hub** — drafts, waiting quotes, approved work needing a date, jobs today; **status**, colors, and **next step** on every row; **Deposits & milestones** on Premium.
            • **Assisted action bar** — optional one lifecycle action on **Today** and in the quote editor (**Settings → Quotes & Today**).
            • **Quote priority** — one declared strategy on **Today**, **Quotes**, and **Clients**; see **Quote priority strategy**.
            • **Lock before send** — **Draft** quotes must be **locked** before send-to-client paths.
            • **Copy me on customer comms** — **Settings → Profile** (**Copy me on customer texts and emails**).

            Then open **Quick start** for the shortest path from client → quote → schedule → done.
        """.trimIndent(),
        tags = listOf(
            "workflow", "automation", "automatic", "schedule", "scheduling", "tasks", "reminders",
            "follow-up", "draft", "auto-q", "helpers", "overview"
        )
    ),
    HelpArticle(
        title = "Quick start",
        category = "Start here",
        content = """
            **N78-Ops** is the public product name (Google Play, website, and this Help). You may still see **solsaza** in a few technical spots (package ID, folder names)—same app.

            **Supported release:** **Android 10 or newer** (API 29+) phones and tablets via **Google Play**. Other experimental builds are not supported for production business use.

            **Fast path** (read this first):

            1. Open **Home** or the **dashboard** (tap the **house** icon when you’re elsewhere). The dashboard groups tools under **Work**, **Finance & insights**, and **System**.
            2. **Clients** → add a person.
            3. Open their **quote**, add line items, then tap the **save** (disk) icon when it appears for unsaved changes.
            4. **Lock the quote** (toolbar **closed padlock**) when the estimate is ready to share. **A draft must be locked before** you can **send it to the client** (text, email, share PDF, or approval pack).
            5. Send it from the quote using **text**, **email**, **Share PDF**, or **approval pack** — after a successful send handoff it shows **Sent**.
            6. When they accept, mark **Approved** on the quote.
            7. **Schedule** → pick a workday and complete the booking flow.
            8. **Today** → review **money in/out**, pipeline rows, and **jobs for this calendar day**; each quote row shows **status** and the **next step**. Under **Settings → Quotes & Today**, use the **page title ?** for hub overview and the **assisted switch** (and its **?**) for the optional one-tap lifecycle strip on **Today** and in quotes.

            **Getting paid:** N78-Ops does **not** run card payments inside the app — you collect money outside the app (cash, check, tap-to-pay reader, invoice link, and so on). When money has cleared, mark **Paid** on the quote. **Premium:** split a quote into **payment milestones** with due rules in the quote editor; **Today** surfaces open deposits under **Deposits & milestones**. See **Collecting payment** and **Payment milestones & due dates**.

            **Next:** **Quote priority strategy** (declared sort order—read this before tuning lists). **Stay focused on the work** (what N78-Ops handles so you stay on the job). **Workflow helpers** for scheduling rules and reminders. **Settings quick reference** (every label on the Settings screen). **Today: next steps per quote** for how status and prompts appear on the hub. **Repeating jobs on the calendar** for recurring visits. **Icon guide (toolbar & common actions)** shows the real **toolbar icons** and what they mean. **Keyboard & navigation** for **Back** vs **Home**. **Setup walkthrough (step by step)** for profile, taxes, and the full path.
        """.trimIndent(),
        tags = listOf(
            "quick", "start", "new", "first", "begin", "overview", "today", "basics", "tasks", "auto", "android", "phone", "tablet", "icons", "lock", "draft", "send", "quote", "N78-Ops", "play"
        )
    ),
    HelpArticle(
        title = "Settings quick reference",
        category = "Start here",
        content = """
            **N78-Ops** on **Google Play** targets **Android 10+** phones and tablets. On-device storage paths use the lowercase **`solsaza`** folder name—same app.

            From the **dashboard**, open **Settings** under **System** (gear icon). Here is what each Settings label opens:

            • **Profile** — **contact name, phone, and email** are required for setup and professional handoffs; full address and business name are optional until you need them. Optional **client booking link** (included in smart quote texts when set), and what appears on printed quotes. **Copy me on customer texts and emails** (default **off**) BCCs your profile email on customer mail handoffs and adds your business phone on customer SMS when enabled—see **Copy me on customer texts and emails**. **Hosted quote and invoice links in email** (default **on**) adds a secure **view link** in customer mail when online, with **PDF fallback** when the link cannot be created—tap **?** beside that toggle on **Settings → Business profile** for detail. On **Settings → Business profile**, tap the **?** beside the **Business profile** title at the top of the form for **edit/save**, required-field legend, and section tips.
            • **Finance** (Pro or Premium) — sales tax, discounts, mileage, advanced tax options.
            • **Tax & pricing** (Basic) — sales tax, federal reserve, **cash-style amounts** (exact cents vs nearest $0.05), default **new-quote line pricing** (tax added at end vs prices include tax).
            • **Theme** — dark/light, text size, **12-hour vs 24-hour** clock.
            • **Locale & startup** — **currency** (three-letter code like USD), **short date** format, **calendar week** starts **Sunday or Monday**. On **Pro or Premium**, cash display and default quote pricing also appear here (they are under **Tax & pricing** on Basic).
            • **Scheduling** — work days and hours, buffers, trip default, and **Quotes & automation** (**quote validity**, **auto-follow-up**, **draft quote reminder**) that set how aggressively open quotes sort to the top on **Today** and **Quotes**. On **time/duration** rows, the muted **label** and typed **value** stay on the **left**, the **unit** (min, hr, …) sits toward the **center-right**, and the **?** help icon (when shown) is on the **far right**.
            • **Quotes & Today** — **declared quote priority strategy** plus optional **Assisted action bar**. Tap **?** on the **title row** for the overview; tap **?** beside the switch for tier-specific assisted detail. Full strategy: **Quote priority strategy**.
            • **Secure** (Pro or Premium) — **Data & files** (**Backup**, **Import backup**, **CSV** spreadsheet export, **Restore** on listed files), **password-protected vs plain per export** (uses your setup **master password** when protected—see Help **Protecting exports & sensitive data**), **Help & feedback**, factory reset.
            • **Data & backups** (Basic) — same backup/import/restore and **Help & feedback** as **Data & files**, without the **Secure** hub name.

            Destructive actions ask for **confirmation in a dialog** first — see **Accident protection (confirm first)**.
        """.trimIndent(),
        tags = listOf(
            "settings", "preferences", "locale", "currency", "schedule", "hub", "gear", "reference", "tasks", "follow-up", "android", "phone", "tablet"
        )
    ),
    HelpArticle(
        title = "Today: next steps per quote",
        category = "Start here",
        content = """
            The **Today** hub is where **open quote work** is easiest to scan: drafts to finish, quotes **waiting on the customer**, **approved** jobs that still need a **calendar date**, and anything **scheduled for today**.

            • Each row shows the **same status colors** as elsewhere in the app, plus a short **next-step line** (for example **Finalize and Lock Quote**, **Waiting for approval**, **Schedule the client's job**, **Collect Payment**) driven from that quote’s lifecycle.
            • **Deposits & milestones** (**Premium**) — open deposit or milestone payments with due timing; overdue rows are highlighted. See **Payment milestones & due dates**.
            • The optional **assisted action bar** (**Settings → Quotes & Today**) adds **one** high-priority lifecycle button on **Today** and inside the **quote editor** when you want a single-tap shortcut. The same settings page’s **title-row ?** summarizes what **Quotes & Today** covers.
            • **Quote priority** — same **declared strategy** as **Quotes**; **Scheduling → Quotes & automation** tunes follow-up and draft urgency. See **Quote priority strategy** and **Settings quick reference**.
        """.trimIndent(),
        tags = listOf(
            "today", "overview", "automatic", "quote", "pipeline", "guide", "follow-up", "draft", "schedule", "payment", "workflow", "priority", "income"
        )
    ),
    HelpArticle(
        title = "Quote priority strategy",
        category = "Start here",
        content = """
            N78-Ops uses **one declared priority strategy** on every open-quote list: each quote gets a **score**, lists sort **highest first**, and **status always beats urgency**—so a high-dollar **Paid** row never floats above a **Sent** quote or a job **scheduled for today**.

            **How the score is built (in order)**
            1. **Status tier** — fixed pipeline order (urgency cannot jump past a higher tier).
            2. **Urgency within that status** — age, follow-up overdue, approved waiting for a date, job today / start time, etc.
            3. **Tie-break** — quote total adds a small bump only among peers in the same tier.

            **Status order (highest → lowest)**
            **Expired** → **Scheduled** → **Approved** → **Sent** → **Locked** → **Draft** → **Invoice sent** → **Completed** → **Declined** → **Paid**.
            Archived quotes always sort last.

            **Urgency within each status (plain rules)**
            • **Draft** — older drafts rank higher; after **Draft quote reminder** days, stale-draft urgency jumps.
            • **Locked** — older locked estimates rank higher among **Locked** rows.
            • **Sent** and **Expired** — a quote **changed after send** ranks near the top of its tier; after **Auto-follow-up** days, age adds follow-up urgency.
            • **Approved** — longer without a calendar date ranks higher (book from the quote or **Calendar**).
            • **Scheduled** — **today’s job** ranks highest; nearer **start time today** ranks higher; overdue dates rank above far-future dates.
            • **Invoice sent**, **Completed**, **Paid**, **Declined** — minimal urgency so close-out work stays below active pipeline.

            **Where this strategy applies**
            **Today** (rows inside each section), **Quotes**, **Clients** (by each client’s hottest quote), each **client profile** quote list, and **open quote** from the quote builder—all use the same score.

            **Today section order**
            Blocks (**Jobs scheduled for today**, **Approved — schedule next**, **Waiting on customer**, **Estimate drafts**) **reorder** by whichever section contains the **highest-scoring quote** right now. Rows inside a block still sort by score.

            **Scheduling vs priority**
            **Settings → Scheduling** (work week, hours, buffers, trip time) decides **when** you can book. This strategy decides **what to touch first**.

            **Tune urgency:** **Settings → Scheduling → Quotes & automation** — **Auto-follow-up**, **Draft quote reminder**, **Quote validity**.
        """.trimIndent(),
        tags = listOf(
            "priority", "strategy", "declared", "sort", "order", "today", "quotes", "clients", "follow-up", "draft", "reminder",
            "income", "revenue", "lost", "urgency", "status", "scheduling", "automation", "protect"
        )
    ),
    HelpArticle(
        title = "Keyboard & navigation",
        category = "Basics",
        content = """
            • **Close keyboard**: Double-tap in any blank area, press the Back button, or tap Done/Next on the keyboard.
            • **Return home**: Tap the **home** icon (when shown). You return to the **dashboard** and data is **refreshed**.
            • **Go back**: Tap the arrow in the top left or use your phone's back gesture — one step backward on the path you took.
        """.trimIndent(),
        tags = listOf("keyboard", "typing", "dismiss", "hide", "back", "home", "double-tap")
    ),
    HelpArticle(
        title = "Icon guide (toolbar & common actions)",
        category = "Basics",
        content = """
            Below the **legend**, each **icon** matches the same shapes you see in the app’s toolbars. Your phone may also read these aloud when spoken feedback is on.

            **Edit & save**

            • **Pencil** — **Edit**: turn on editing for that screen (for example **client profile**, **Settings → Profile**, or an **item catalog** row).
            • **Floppy disk / save** — **Save changes**: on a **quote**, it appears only when something changed; tap it to write to disk. On **profiles**, it saves and switches back to view-only. In **dialogs** (expenses, catalog item), it confirms and saves.

            **Quotes**

            • **Closed padlock** — **Lock quote**: the estimate is sealed as **Locked** (blue) until a send path records it; then it shows **Sent** (orange).
            • **Open padlock** — **Unlock for editing** when the app allows it.

            **Everywhere**

            • **House** — **Home** / **dashboard** (refreshes data).
            • **Left arrow** — **Back** one step on the path you took.
            • **Plus** — **Add** (for example **new quote** from a client, **new catalog item**).
            • **Calendar** — Open **Schedule** from a **client profile**.
            • **Trash** — **Delete** (opens a confirmation first).

            Other one-off buttons may still use **words** (for example **Cancel** in a dialog). See **Keyboard & navigation** for dismissing the keyboard.
        """.trimIndent(),
        tags = listOf(
            "icons", "toolbar", "legend", "symbols", "UI", "meaning", "pencil", "save", "lock", "home", "back", "help"
        )
    ),
    HelpArticle(
        title = "Accident protection (confirm first)",
        category = "Basics",
        content = """
            To prevent accidental changes, **destructive actions use a normal tap** that opens a **warning dialog** first. Nothing is removed until you tap **Delete** (or the red confirm action) on that dialog; **Cancel** leaves everything unchanged.

            This applies to examples such as:

            • Deleting a client or quote
            • Removing a line item from a quote
            • Deleting a task, expense, or catalog item
            • Factory reset / erasing data (extra confirmation steps)

            If you only tap once on the trash icon, you should see the dialog — not an immediate delete.
        """.trimIndent(),
        tags = listOf("delete", "remove", "confirm", "dialog", "safety", "protection")
    ),
    HelpArticle(
        title = "Protecting exports & sensitive data",
        category = "Security",
        content = """
            **Why this matters**

            N78-Ops keeps everyday **quotes, clients, and money** in **private app storage**, where other apps normally cannot read them under standard Android rules. **Exports are different on purpose**: backups, CSV, accountant ZIPs, and shared tax snapshots are written so **you** (or your accountant) can open them **outside** the app—on a PC, in a spreadsheet, or through email.

            **Every export asks first:** **Password-protected** (recommended) or **plain**. That includes **Data & files** toolbar **backup** / **CSV**, **Save for accountant (ZIP)**, **Clients → Export spreadsheet…**, **Insights → Share tax snapshot**, **Today → QuickBooks** (incremental handoff), and **Settings → Accountant data → QuickBooks vault export**. There is **no global** “always encrypt exports” toggle—each tap is its own decision. **Plain** paths show a **short risk reminder** before anything is written.

            **Password-protected** uses your **master password** from setup (step 2 · Lock your data)—the app does **not** ask for a separate export password each time. Encrypted portable **.zip** files and password-protected accountant **ZIP**s are safer in transit, but anyone who has **both** the file **and** your master password can read everything inside—protect that password like a key to your business.

            **What attackers usually do here**

            They rarely need to “break” strong encryption. Most of the time they try to **get the file**: malware with broad **storage access**, **someone watching your screen**, a file left in a **shared cloud folder**, email to the **wrong person**, or a **scam** (“IT support” asks you to upload a backup). Portable exports are **meant to be shared**, so this path is the **easiest way for business data to leak** compared with information that **never** leaves private app storage.

            **What N78-Ops does in software**

            • **Full backup** (Data & files → **Backup**, password-protected) saves a normal **.zip** you can open on a PC or Mac; inside is the encrypted snapshot N78-Ops uses for **Restore** (and **Import** + **Restore**). **Spreadsheet CSV** exports (**Data & files** → **CSV**, or **Clients → Export spreadsheet…**) are **not** restored by the app: they are for Excel or other tools; when password-protected they are a **.zip** with a plain **`README_N78-Ops_Export.txt`** (why **Windows** may skip a second password prompt) plus **`N78-Ops_ClientRegistry.csv`** protected with **ZipCrypto** so **Extract all** can ask the first time—**not** the same AES layout as **Save for accountant**. **Windows** often **caches the ZIP password** for that file until you sign out or restart; deleting extracted files and extracting again can look like “no password,” but the archive is still protected. After extract, open the **.csv** in Excel. If **Windows** shows **0x80004005** or refuses to **copy** the file, close Excel/Preview on any same-named file, **right‑click → Properties → Unblock** (when shown), or extract again to a new folder.
            • **Accountant ZIP** uses **AES-256** ZIP entry encryption when you pick password-protected (strongest common `.zip` password standard; use **7-Zip** or **WinZip** if a built-in unzip tool cannot open it), encrypted with your **master password**—choose plain only when you accept the risk.
            • While you confirm **password-protected** or **unencrypted** export choices, the screen is marked **no screenshots** and **hidden from recent-task previews** to reduce casual visual leaks.
            • Re-exporting the same **`ClientRegistry.csv`** path **replaces** that file on disk before writing again when you use the **unencrypted** Clients export.
            • Backup rules try to **exclude** known export locations from **Android cloud backup** where the OS honors them (the release build also uses **allowBackup="false"**).

            **Best practices for you**

            • Prefer **password-protected** exports; use **plain** only with a clear reason and trusted handling.
            • Use a **strong master password** at setup (and keep it in a **password manager**); do not email the password in the same message as the file.
            • **Verify the recipient** before sending; prefer **private** channels over mailing lists.
            • Avoid **public** cloud links; **revoke** sharing when the accountant is done.
            • On **shared tablets**, use a **separate user profile** or avoid exporting business data.
            • Keep **Android updated**; avoid sideloading untrusted APKs that may request **All files access**.
            • **Lock your device**; full-disk encryption is standard on modern phones—do not disable it.
            • Delete stale copies from **Downloads** or mail **Sent** when you no longer need them.

            **Related topics:** **Philosophy of resilience**, **Data files & backups**, **Data portability (CSV Export)**, **Manual Backups & JSON Snapshots**, **Accountant Data** (dashboard QuickBooks vault, separate from the accountant ZIP pack).
        """.trimIndent(),
        tags = listOf(
            "security", "export", "backup", "csv", "accountant", "zip", "password", "unencrypted", "private storage",
            "malware", "email", "cloud", "leak", "shoulder", "social engineering", "best practices", "privacy", "risk", "protection", "N78-Ops"
        )
    ),
    HelpArticle(
        title = "Philosophy of resilience",
        category = "Security",
        content = """
            **When someone asks how you’d keep working if the network or a vendor is down**

            You can open this Help article and walk through how N78-Ops is **designed to keep working** when the network or hosted services are slow, spotty, or unavailable.

            **Treat the network as a variable, not a requirement**

            Connectivity improves the experience—email handoffs, optional cloud backup, and similar features—but the architecture assumes the **network is unreliable**. Day-to-day work is anchored on **this device** first.

            **Works even when the internet does not**

            Core workflows are built so your ability to **build quote and invoice PDFs on your phone**, manage **clients and quotes**, and **record payment** does **not** depend on any one **online service** staying up. In plain terms: **you can still finish client-ready documents and mark jobs paid** when a website or backend is slow or offline. When that happens, **the copy of your data on this device** stays what you work from.

            **Built for real workdays**

            The app is **not** a shell that only works while someone else’s server answers every tap. N78-Ops keeps doing the job above **on your device** even when the wider internet or a vendor’s systems are having a bad day.

            **What this does *not* claim**

            Email delivery, third-party inboxes, and optional cloud sync still depend on **their** networks and policies. Your **job** if you care about recovery is unchanged: keep **full backups** current, use **Data & files → Import** then **Restore** when you move devices (see **Data files & backups**), verify on a test device when you can, and treat portable backup files like cash in an envelope. **Spreadsheet CSVs** are not a substitute for a full backup.

            **Related topics:** **Protecting exports & sensitive data**, **Data files & backups**, **Manual Backups & JSON Snapshots**.
        """.trimIndent(),
        tags = listOf(
            "resilience", "disaster", "recovery", "business continuity", "offline", "network", "uptime",
            "server", "vendor", "compliance", "PDF", "availability", "local first", "security"
        )
    ),
    HelpArticle(
        title = "Quick Actions",
        category = "Basics",
        content = "Tap the Phone or Email icons directly from the **Clients** list to quickly contact a customer without opening their full profile.",
        tags = listOf("quick", "contact", "phone", "email")
    ),
    HelpArticle(
        title = "Finding your way around the app",
        category = "Basics",
        content = """
            **Dashboard layout:** After the **N78-Ops** header, **Home** groups tools by **your plan** — **Work** is always present; **Finance & insights** and some **System** tiles (for example **Accountant Data**) only appear when your tier includes them. The **Show app map** hierarchy and the diagram below match **this install’s tier**. The footer shows **Tier** and **app version**; open **Show app map** to see the same version line at the bottom of the map.

            **The diagram** is a simplified map: think of **Home** / **dashboard** as the hub; spokes match shortcuts on **your** dashboard (on Basic there is no **Expenses** spoke). The picture also calls out **Sunday vs Monday** calendar headers and early **Settings** highlights.

            **Everyday use:**
            • Start from **Home**, open a tool, then **Back** (top left) retraces your steps.
            • **Home** jumps to the **dashboard** and refreshes your saved data — use it after saves or restores when you want a clean anchor.
            • **Accountant Data** on the dashboard opens the **QuickBooks** handoff screen (encrypted IIF export and export account names on Pro or Premium). **Back** returns to the **dashboard**. From **Settings → Secure → Data & backups**, use **QuickBooks accountant export** for the same screen.

            **Power tips:**
            • **Quick Book:** On the client list, tap the **calendar** icon on a row to open **Schedule** without the quote editor first. On the **Quotes** list, that shortcut can **focus the same quote** as a normal row tap.
            • **Quote ↔ profile:** On a quote, tap the **client’s name**. The app **saves**, opens the **profile**, and **Back** returns to the **same quote**.
            • **Draft vs sent:** A quote can have full line items but stay **Draft** until you **lock** it in the editor; then you can send it. Open **Clients** or **Quotes** to pick up where you left off.
            • **Today:** Open **Today** from the dashboard for **pipeline rows**, **jobs this calendar day**, and **next-step prompts** tied to each quote’s status.
            • **Data & backups** — on **Basic**, **Settings → Data & backups** (then **Import backup & restore** or the **Backup** card on that page); on **Pro or Premium**, **Settings → Secure → Data & files**. Backups, restore, and **Save for accountant (ZIP)** (when your tier includes it) — see **Data files & backups** below.

            **If something feels wrong:** Tell support **which screen you started from**, what you tapped, and whether you used **Back** or **Home**.
        """.trimIndent(),
        tags = listOf(
            "navigation", "dashboard", "home", "back", "hub", "routes", "spokes", "calendar",
            "quick", "book", "draft", "quote", "profile", "vault", "secure", "storage",
            "power", "utility", "map", "diagram"
        )
    ),
    HelpArticle(
        title = "Setup walkthrough (step by step)",
        category = "Basics",
        content = """
            For the **short version**, read **Quick start** at the top of this list first.

            1. **Business details**: Open **Settings** → **Profile** and enter at least **contact + phone**; add **email**, address, and rates when you have them. Use **Tax & pricing** (Basic) or **Finance** (Pro or Premium) for tax rates and related options.
            2. **Add a client**: Go to **Clients** and add a client. Enter **contact + phone** at minimum; **email** when you plan email handoffs.
            3. **Create a quote**: From **Clients** / **Quotes**, open a client. Use **New quote** or **+** next to the calendar on the profile. Add line items, set tax/discounts, and tap the **save** (disk) icon when you have unsaved changes.
            4. **Lock, then send**: Tap **Lock quote** (**closed padlock**) when the estimate is final — **you must lock a draft** before **sending it to the client** (text, email, Share PDF, or approval pack from the quote). See **Quote drafting & locking**.
            5. **Approval**: On the quote, under **Job progress**, check **Approved** when the customer accepts the estimate.
            6. **Schedule**: Open **Schedule** from the dashboard, pick a workday, and attach the client/quote when the flow asks.
            7. **Completion**: On the quote, under **Job progress**, check **Completed** when the job is done (cyan when completed).
            8. **Today**: Open **Today** from the dashboard anytime — each quote row shows **status**, **colors**, and the **recommended next step** (see **Today: next steps per quote**).
            9. **Remove a client**: On the client profile, use **Delete**, then confirm in the dialog. For **leads**, you can set lead status to **ARCHIVED** instead.
        """.trimIndent(),
        tags = listOf("onboarding", "setup", "workflow", "process", "steps", "detailed", "walkthrough")
    ),
    HelpArticle(
        title = "Quote status & colors",
        category = "Billing",
        content = """
            Quotes change color based on their progress:

            • **Gray (Draft)**: Not yet locked or sent. Visible only in the client profile.
            • **Blue (Locked)**: Locked and ready to share, but **not** yet recorded as sent.
            • **Orange (Sent)**: Recorded as sent to the client (after email/SMS/print or another successful send handoff).
            • **Amber (Approved)**: Client has accepted the estimate.
            • **Blue (Scheduled)**: On the calendar.
            • **Teal cyan (Completed)**: The job is finished and marked as complete.
            • **Emerald (Paid)**: Payment received.
            • **Red (Expired)**: Past its validity date.
            • **Stone (Declined)**: Rejected by the client.
        """.trimIndent(),
        tags = listOf("status", "colors", "electric cyan", "completed", "approved", "expired")
    ),
    HelpArticle(
        title = "Quote drafting & locking",
        category = "Billing",
        content = """
            Quotes stay in **Draft** (gray) while you edit line items. Tap the **lock** icon when the estimate is ready to share—the status becomes **Locked** (blue) until you actually send. Then send by **text** (smart message can include the **quote #** and your **client booking link** when you set that URL under **Settings → Profile**), **email** (secure **view link** in the message body when online, or a **PDF** attachment when the link cannot be created or when **Hosted quote and invoice links in email** is off under **Settings → Business profile**), **Share PDF** (system share sheet), or **Approval pack** — the same **PDF** document plus an inline **reply to accept** footer, opened in your phone’s **pick-an-app list** so you can pick SMS, email, Drive, etc. After a successful send handoff, the quote shows **Sent** (orange). When they accept, mark **Approved** on the quote in the app. Change work using the **unlock** (open padlock) icon when the app allows it.
        """.trimIndent(),
        tags = listOf("draft", "lock", "sent", "quote", "edit", "approval", "share", "pdf", "sms", "booking", "hosted", "view link", "email")
    ),
    HelpArticle(
        title = "Data files & backups",
        category = "Data",
        content = """
            **Where to open Data & backups:** On **Basic**, **Settings** → **Data & backups** (hub tile), then use the **Backup** section at the top or **Import backup & restore** (there is no **Secure** section on Basic). On **Pro or Premium**, **Settings** → **Secure** → **Data & files**. Same Data manager screen either way. The screen explains the three toolbar actions: **Backup** (disk) writes a **full** portable **.json** or password-protected **.zip** snapshot into the **file list** on this screen (plus the usual internal backup row). **Import** (folder) copies a **.json** or **.zip** you can pick from **Downloads**, Drive, USB, or another saved location—N78-Ops does **not** read your inbox in place. If the backup **arrived by email**, open the message, **download or save** the attachment to the device (**forwarding the email to yourself** is fine), then **Import** that file so it appears in the list and tap **Restore**. **CSV** (download icon) writes a **client-registry spreadsheet**—**Restore never reads it**; use it in Excel or other apps only.

            Each run still asks **password-protected** or **plain** where that choice applies. Password-protected backups and exports use your **master password** from setup—no second password dialog. Encrypted portable backups land as **.zip** (standard ZIP; inside is a N78-Ops-only encrypted snapshot—**Restore** asks for that same master password); plain backup uses **.json**. Password-protected **CSV** from this screen is a **.zip** (timestamped name) holding **`N78-Ops_ClientRegistry.csv`** with **ZipCrypto** so **Windows** can ask for the password on extract (**Save for accountant** stays **AES** and may need **7-Zip**). Plain **CSV** uses **`N78_CSV_PORTABLE_* .csv`** (prefix follows the app’s portable export tag) in the internal **`solsaza`** folder.

            **Save for accountant (ZIP)** writes a **ZIP** to a folder **you pick** in the system save dialog (use the sidebar or **⋮** to switch from Downloads to **Documents**, etc.). You first choose **password-protected ZIP** or **plain ZIP** (with the usual **short reminder** on plain). Choose an **export period** (all time, year to date, last 90 days, or custom **yyyy-MM-dd** bounds) so quotes and expenses match what your accountant asked for. Password-protected ZIPs use **AES-256** entry encryption (strongest common `.zip` password layout; **7-Zip** or **WinZip** if a built-in PC unzip tool cannot open them). That protection is still **weaker overall** than data that stays inside the app’s secure store. Inside the ZIP: **QuickBooks Desktop** `.iif` (approved-but-unpaid quotes as **INVOICE** / open **A/R**, paid quotes as **PAYMENT**, expenses as **CHECK**), a **QuickBooks Online**-style balanced **journal CSV**, a short **README**, `quotes_accountant.csv`, and **standalone HTML** per quote. After a successful save, the app opens your phone’s **pick-an-app list** so you can email or upload the file.

            **Archive older data** (when available on your build) is **manual** and **not** automatic storage cleanup. Pick an inclusive **yyyy-MM-dd** cutoff; the preview shows how many quotes, expenses, and tasks would move. You choose **encrypted** (`.zip`) or **plain JSON** for that run, with the same **short reminder** on plain, then confirmations. After the file **writes successfully**, matching older rows are **removed from this device**. Keep the file somewhere safe. **Restore** from a normal backup still **replaces** all N78-Ops data on the device—**merging** a partial offload file back into existing data is **not** built in.

            On a **client profile**, **Private notes** can be shown as locked — follow **Tap to unlock secure notes** when it appears.

            For **why exports are sensitive** and **best practices**, read Help → **Protecting exports & sensitive data**.
        """.trimIndent(),
        tags = listOf("security", "backup", "restore", "import", "json", "data", "files", "vault", "secure storage", "accountant", "zip", "export", "N78-Ops", "password", "archive", "offload", "older", "cutoff")
    ),
    HelpArticle(
        title = "Reports: accounts receivable",
        category = "Reference",
        minimumTierToShow = UserTier.PROFESSIONAL,
        content = """
            Open **Reports** from the dashboard, then choose **Accounts receivable**. Tap the **help** icon in the top bar for the short explanation of what is included. The list shows **locked** quotes that are **not paid** and **not declined**, with a **total outstanding** at the top. Tap a row to open that **client’s profile**; **Back** returns you to the report.

            This is a **simple on-device view** for cash-flow awareness — not a full accounting receivables system.
        """.trimIndent(),
        tags = listOf("reports", "insights", "ar", "receivable", "unpaid", "outstanding", "quotes")
    ),
    HelpArticle(
        title = "Data portability (CSV Export)",
        category = "Data",
        content = """
            In **Clients**, tap **Export spreadsheet…** (top of the list) for a **normal spreadsheet export**—**`ClientRegistry.csv`** (one row per client—identity, company, address, phones, email, lead fields, notes, flags, totals, quote/job-photo counts; not quote line items). N78-Ops **does not import** that CSV back; it is for Excel, mail, or other tools. **New phone / full reload:** **Settings → Data & backups** (Basic) or **Settings → Secure → Data & files** (Pro/Premium) → **Backup** (portable **.zip** or **.json**), **Import** if the file is not already in the list, then **Restore** on that row.

            Password-protected **Clients** export uses a **single .zip** under **`Android/data/…/files/Documents/solsaza`** (or the equivalent app-specific documents path), encrypted with your **master password**. **Extract all** on Windows should prompt for that password (**ZipCrypto**); inside is **`N78-Ops_ClientRegistry.csv`** for Excel (same layout as password-protected **Data & files** CSV). Plain export rewrites the fixed **`ClientRegistry.csv`** name there.

            See **Protecting exports & sensitive data** for why exports are sensitive and habits that keep CSVs and shares safer.
        """.trimIndent(),
        tags = listOf("csv", "export", "excel", "spreadsheets", "clients", "N78-Ops", "password", "security", "backup", "restore", "import")
    ),
    HelpArticle(
        title = "Manual Backups & JSON Snapshots",
        category = "Data",
        content = """
            Create a full snapshot: on **Basic**, open **Settings** → **Data & backups** and use the **Backup** section at the top (or open **All files, CSV & restore** for the full list and toolbar). On **Pro or Premium**, **Settings** → **Secure** → **Data & files** (same **Backup** section at the top of that page). The **backup** toolbar action on the file list still creates the app’s **internal** JSON snapshot, and—when you pick **password-protected**—also writes a **portable .zip** file you can move off-device (opens in desktop unzip tools). **Plain** backup writes portable **.json** in the same internal **`solsaza`** file list.

            **Restore** reads a **full** snapshot only: **unencrypted** **.json**, or password-protected **.zip**, after you enter your **master password** (the same one used when the encrypted backup was created). If the backup **came by email**, **download or save** the **.json** or **.zip** attachment first—**forwarding the message to your own address** is fine if that helps—then on **Data & backups** use **Import** (folder) so the file appears in the list, then **Restore**. Same **Import** then **Restore** pattern when the file is only on another device or in cloud storage. **CSV** from that screen is **not** a restore format—see **Data portability (CSV Export)**.

            **Archive older data** (same screen) is a **separate** action: it exports **only** rows on or before a cutoff you choose, then removes them from the device—see **Data files & backups**.

            Read **Protecting exports & sensitive data** before choosing **plain** exports or emailing backups.
        """.trimIndent(),
        tags = listOf("backup", "restore", "import", "json", "data", "migration", "N78-Ops", "password", "security", "csv")
    ),
    HelpArticle(
        title = "Common business terms",
        category = "Reference",
        content = """
            • **Revenue**: Total value of all approved quotes.
            • **Tax reserve**: A 25% estimate of what you should set aside for federal taxes.
            • **Net profit**: What remains after estimated taxes and recorded expenses.
            • **Conversion**: The percentage of sent quotes that get approved.
        """.trimIndent(),
        tags = listOf("terms", "definitions", "glossary", "math", "finance")
    ),
    HelpArticle(
        title = "Tax reserve & financial planning",
        category = "Reference",
        minimumTierToShow = UserTier.PREMIUM,
        content = "The tax reserve line (25%) appears in **Business status** on **Premium** and is an estimate to help you set aside funds for taxes. It is based on your net profit (revenue minus expenses) where the screen shows it.",
        tags = listOf("tax", "reserve", "profit", "finance", "business")
    ),
    HelpArticle(
        title = "Collecting payment",
        category = "Billing",
        content = """
            N78-Ops **does not run customer card payments inside the app**. When money has cleared outside the app, mark the quote **Paid** so your pipeline and reports stay accurate.

            **Payment milestones (Premium)**
            Split a quote into deposit, progress, and final rows (or your own labels) with **due** rules: on approval, job date, completion, or a calendar date. **Today** lists open milestones under **Deposits & milestones**. See **Payment milestones & due dates**.

            **Common ways businesses get paid**
            • **Cash or check** at the job.
            • **Tap-to-pay or card reader** from your bank or a processor’s own app or device (point-of-sale apps, dedicated readers, etc.).
            • **Invoice or payment link** from your processor’s website or dashboard (hosted **invoices** or **payment links**) — send the link by SMS or email from your quote handoff flow.
            • **ACH / Zelle / Venmo** if that matches how you already work.

            **Tax**
            Sales tax lines in quotes use the **rates and rules you enter** in N78-Ops. **Remittance, filings, and compliance** with tax authorities are **your responsibility**.

            **In-app subscriptions**
            Google Play handles **N78-Ops Pro or Premium** subscription charges; that is separate from how you bill your customers for jobs.
        """.trimIndent(),
        tags = listOf("payment", "card", "collect", "paid", "invoice", "cash", "check", "zelle", "venmo", "square", "billing", "milestone", "deposit", "split")
    ),
    HelpArticle(
        title = "Repeating jobs on the calendar",
        category = "Schedule",
        content = """
            Use **Repeat** while booking on **Schedule** (from the dashboard, a client profile, or **Open calendar to schedule** on an approved quote).

            **Quick presets**
            • **None** — one visit only.
            • **Weekly**, **Every 2 weeks**, **Monthly** — simple intervals.
            • **Every 2 weeks on {weekday}** and **Monthly on the {ordinal} {weekday}** — built from the day you picked on the grid.

            **More repeat options...**
            Opens a structured builder:
            • **Every N weeks on a weekday** — set the interval (for example 2) and the weekday.
            • **Monthly on the nth weekday** — pick **1st**, **2nd**, **3rd**, **4th**, or **last** occurrence of that weekday in the month.
            • **Advanced RRULE** — paste a rule when you need something unusual (example: `FREQ=WEEKLY;INTERVAL=2;BYDAY=MO`).

            The chosen pattern appears on the booking screen before you save. Your **work week**, **buffers**, and **unavailable days** still apply when suggesting slots.

            For how drive time, prep, and alarms work, see **How scheduling works** (the **?** on scheduling settings) or Help search **scheduling**.
        """.trimIndent(),
        tags = listOf("repeat", "recurring", "weekly", "biweekly", "monthly", "calendar", "schedule", "rrule", "monday", "tuesday")
    ),
    HelpArticle(
        title = "Payment milestones & due dates",
        category = "Billing",
        minimumTierToShow = UserTier.PREMIUM,
        content = """
            **Premium:** In the **quote editor**, scroll to **Payment milestones** to split a quote into deposit, progress, and final payments (or your own labels and amounts).

            **Getting started**
            • Tap **Use deposit / progress / final** for a three-way split based on the quote total.
            • Tap **Add milestone** for extra rows, or edit labels and amounts on each row.
            • **Due** on each row: **On approval**, **On job date**, **On completion**, or **On date** (calendar date in YYYY-MM-DD).

            **Totals must match**
            If milestone amounts do not add up to the quote total, a warning appears with **Rebalance from total** to scale rows proportionally.

            **Back to one full payment**
            Remove milestone rows until the section is empty (or leave a single row for the full quote total). With no saved milestones, the quote behaves like a single balance due.

            **Collecting money**
            N78-Ops still does **not** run card payments inside the app. Use **Record deposit** / milestone actions and mark **Paid** when money clears outside the app. **Today** lists open items under **Deposits & milestones** with due timing and overdue highlighting.

            Exported PDFs and customer messages can include milestone lines with due wording. See **Collecting payment** for how you get paid in the real world.
        """.trimIndent(),
        tags = listOf("milestone", "deposit", "split", "payment", "due", "premium", "progress", "final", "rebalance", "today")
    ),
    HelpArticle(
        title = "Copy me on customer texts and emails",
        category = "Start here",
        content = """
            **Settings → Profile** (Business profile) includes **Copy me on customer texts and emails**. It is **off by default** — turn it on when you want Cc/Bcc on customer mail and your phone on customer texts.

            **When on**
            • **Email quote** and other **customer** email handoffs **BCC** the **business email** on your profile.
            • **Text** / SMS handoffs to clients include your **business phone** as a second recipient so your messaging app keeps a copy in the thread.

            **When off**
            Only the customer receives the handoff; you rely on your mail or SMS app history if you need a record later.

            **What this does not change**
            • **Help & feedback**, exports, and accountant packs are **not** BCC’d.
            • You still send through **your** mail and messaging apps—N78-Ops prepares the message and opens the handler.

            Set a valid **email** and **phone** on the same profile screen so copy-me can work.
        """.trimIndent(),
        tags = listOf("bcc", "copy", "email", "sms", "text", "profile", "settings", "customer", "handoff")
    ),
    HelpArticle(
        title = "Troubleshooting: Quote sending",
        category = "Support",
        content = """
            **Email opens but delivery looks wrong** — see **Troubleshooting: Email quote delivery** (view link vs PDF).

            If a quote won’t send at all:
            1. Ensure the client has a valid email address.
            2. Check that you have an email app installed (like Gmail or Outlook).
            3. Verify your internet connection when you expect a **hosted view link** (PDF fallback works offline).
            4. Use the share/chooser flow to pick a different app if the default fails.
        """.trimIndent(),
        tags = listOf("error", "fix", "email", "send", "pdf", "fail", "attachment", "hosted", "view link")
    ),
    HelpArticle(
        title = "Troubleshooting: Email quote delivery",
        category = "Support",
        content = """
            **What you see (default):** Tapping **Email quote** opens your mail app with a **short intro line** and, when the device is online and hosted delivery is enabled, a **secure view link** your customer can open in a browser. If the link cannot be created, or **Settings → Business profile → Hosted quote and invoice links in email** is **off**, the handoff attaches a **`.pdf` file** instead.

            **View link missing but you expected one:** Confirm you have a data connection, the toggle above is **on**, and try again. Turn the toggle **off** intentionally if you want **PDF-only** email every time.

            **PDF attachment missing:** Some OEM mail apps or “lite” clients drop non-image attachments. Try **Share PDF** from the quote and pick **Gmail**, **Outlook**, or **Save to Drive** / **Files**, then attach the saved file from drafts.

            **What you can do:**
            • Toggle **Hosted quote and invoice links in email** on **Settings → Business profile** (tap **?** beside the row for detail).
            • Use **Share PDF** and choose a different handler.
            • **Save** the `.pdf` from the share sheet, then **attach it manually** in your mail app.
            • Confirm the client’s **email address** is filled in (N78-Ops may also copy it to the clipboard for the **To** field).

            If the mail app doesn’t open at all, see **Troubleshooting: Quote sending**.
        """.trimIndent(),
        tags = listOf("email", "pdf", "attachment", "handoff", "android", "gmail", "outlook", "share", "files", "hosted", "view link", "anomaly")
    ),
    HelpArticle(
        title = "Troubleshooting: Data & Sync",
        category = "Support",
        content = """
            • **Vault / secure storage**: Use **Unlock with biometrics** or your verification flow. Restore from a backup file may ask for your **master password**.
            • **Missing files**: Ensure you haven't moved or renamed app data folders used for portable backups (**Settings → Data & backups** on Basic, **Settings → Secure → Data & files** on Pro or Premium).
        """.trimIndent(),
        tags = listOf("sync", "password", "biometric", "missing", "restore", "vault")
    ),
    HelpArticle(
        title = "Backup folder (Premium)",
        category = "Data",
        minimumTierToShow = UserTier.PREMIUM,
        content = """
            **Premium only:** optional scheduled backup to a **folder you choose** (Documents/N78-Ops, Google Drive, Dropbox, or USB).

            **Setup:** **Settings → Backup folder → Scheduled backup folder** — pick or create a folder in the system picker, then use **Run backup now** or set a **Backup schedule**.

            **If backup fails:** Confirm a folder is selected, you have a **master password** under **Settings → Secure**, and the destination allows new files. Drive or USB folders must grant write access when you pick them.

            Portable **.json** / **.zip** backups from **Data & backups** / **Data & files** are separate—see **Data files & backups**.
        """.trimIndent(),
        tags = listOf("sync", "google", "drive", "backup", "folder", "premium", "settings")
    ),
    HelpArticle(
        title = "Reporting bugs or getting help",
        category = "Support",
        content = "If you encounter a problem, use **Beta feedback** on the **Work** row when that tile appears (sideload beta builds), or open **Settings** → **Secure** (the lock icon on the main Settings screen) → **Help & feedback** for general support. The email draft adds a **SETTINGS_FOR_SUPPORT** block with app version, device, plan tier, **aggregate counts** (clients, quotes, invoice-sent, tasks—no names or line items), and non-identifying preferences. Optional **extended diagnostics** (registry key list only) appear on engineer builds when you check the box; sideload beta does not offer that checkbox. Include a reachable email so we can follow up.",
        tags = listOf("bug", "help", "support", "feedback", "error", "report")
    )
)
