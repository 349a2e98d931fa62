// Stand-in for the Zennelio app's backend server (for tests and tries on this machine; state in memory).
// Store: the in-memory state (vendors, sales, top-ups, notifications, favourites, error reports,
// pending confirmations), the product catalogue and the seed data. Not thread-safe by itself:
// Api serialises every request on one lock.

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    // ---- model -------------------------------------------------------------------------------

    static final class Country { String id, name, locale; }

    static final class Category { String id, service; }

    static final class Provider { String id, name, categoryId; }

    static final class Product {
        String id, name, providerId, typeLabel;   // typeLabel: "Pin", "Pinless", "Data Bundle", "Electricity"
        long amountCents;                         // 0 = any amount between min and max
        long minCents, maxCents;
        BigDecimal commissionPct;
    }

    static final class Meter {
        String ref, providerId, name, address;
        long dueCents, maxCents;
        BigDecimal tariff;                        // rand per kWh
    }

    static final class Vendor {
        long id;
        String title, firstname, surname, dob, countryId, mobile, email, rating, username;
        String referralCode, nationalId;
        String passcode, status = "Pending", verifyCode;
        int wrongCodes;                           // wrong verification codes since the last one was sent
        long balanceCents;
        boolean blocked;                          // free-plan limit reached: sales denied until subscribed
        LocalDateTime subscriptionEnd;            // null = never subscribed
        String version = "1";
    }

    static final class Txn {
        long id, vendorId, amountCents, commissionCents;
        String service, transId, transType, productName, prodId, status, type, serial, mobile, provider;
        String pin, token, accountRef, units;
        LocalDateTime at;
    }

    static final class TopUp {
        long id, vendorId, amountCents, feeCents;
        String service, method;
        LocalDate date;
    }

    static final class Notice {
        long id, vendorId;
        String status, message;                   // "1" unread, "2" read (what NotificationsFragment sets/shows)
        LocalDateTime at;
    }

    static final class Favourite {
        long id, vendorId;
        String title, firstName, surname, mobile, providerId, providerName, accRef;
    }

    static final class ErrorReport {
        long id;
        String category, email, message, transId, userId;
        LocalDateTime at;
    }

    static final class Pending {
        String confirmNum, kind, productId, target, transId;   // kind: "drd" or "electricity"
        long vendorId, amountCents;
        Meter meter;
        LocalDateTime created;
    }

    // ---- constants ---------------------------------------------------------------------------

    static final long NEW_VENDOR_BALANCE = 50000;        // R500.00
    static final long SUBSCRIPTION_FEE = 9900;           // R99.00 a month
    static final String SUBSCRIPTION_PROD_ID = "9001";
    static final long MINIMUM_DEPOSIT = 5000;            // R50.00
    static final int FREE_PLAN_MONTHLY_SALES = 100;      // past this a Free-plan vendor gets trans_status "deny"
    static final int PENDING_MINUTES = 30;

    // ---- state -------------------------------------------------------------------------------

    final SecureRandom random = new SecureRandom();
    final Map<String, Country> countries = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Provider> providers = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Meter> meters = new LinkedHashMap<>();
    final Map<Long, Vendor> vendors = new LinkedHashMap<>();
    final List<Txn> txns = new ArrayList<>();
    final List<TopUp> topups = new ArrayList<>();
    final Map<Long, Notice> notices = new LinkedHashMap<>();
    final List<Favourite> favourites = new ArrayList<>();
    final List<ErrorReport> errorReports = new ArrayList<>();
    final Map<String, Pending> pendings = new HashMap<>();
    final List<String[]> faq = new ArrayList<>();       // id, category, question, answer
    String terms;

    long nextVendorId = 1001, nextTxnId = 1, nextTopUpId = 1, nextNoticeId = 1, nextFavId = 1, nextReportId = 1;

    // ---- helpers -----------------------------------------------------------------------------

    static String money(long cents) {
        return BigDecimal.valueOf(cents).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    /** "12", "12.5", "1,000.00", "R 12.50" -> cents; null when not a non-negative amount. */
    static Long parseMoney(String s) {
        if (s == null) return null;
        String t = s.replace(",", "").replace(" ", "").replaceFirst("^R", "");
        if (!t.matches("\\d{1,9}(\\.\\d{0,2})?|\\.\\d{1,2}")) return null;
        return new BigDecimal(t).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
    }

    /** Keeps digits and a leading '+': "082 000-0001" -> "0820000001". */
    static String normMobile(String s) {
        if (s == null) return "";
        String t = s.trim();
        String digits = t.replaceAll("[^0-9]", "");
        return t.startsWith("+") ? "+" + digits : digits;
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + random.nextInt(9)));
        while (sb.length() < n) sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    String sixDigitCode() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    Vendor vendorByLogin(String login) {
        String raw = login == null ? "" : login.trim();
        String m = normMobile(raw);
        for (Vendor v : vendors.values()) {
            if (v.username.equalsIgnoreCase(raw) || (!m.isEmpty() && v.mobile.equals(m))) return v;
        }
        return null;
    }

    Vendor vendorById(String id) {
        try {
            return vendors.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    boolean subscribed(Vendor v) {
        return v.subscriptionEnd != null && v.subscriptionEnd.isAfter(LocalDateTime.now());
    }

    int salesThisMonth(Vendor v) {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        int n = 0;
        for (Txn t : txns) if (t.vendorId == v.id && !t.at.toLocalDate().isBefore(first)) n++;
        return n;
    }

    /** "deny" while a Free-plan vendor is blocked or past the monthly sales limit; subscribing lifts it. */
    String transStatus(Vendor v) {
        if (subscribed(v)) return "allow";
        return v.blocked || salesThisMonth(v) >= FREE_PLAN_MONTHLY_SALES ? "deny" : "allow";
    }

    String accountReference(Vendor v) {
        return "ZEN" + v.id;
    }

    Category categoryOf(Product p) {
        return categories.get(providers.get(p.providerId).categoryId);
    }

    /** The app's product type (IdValue.getProductType) for a catalogue label. */
    static String productType(String label) {
        switch (label) {
            case "Pinless": return "directRechargeAirtime";
            case "Data Bundle": return "directRechargeData";
            case "Electricity": return "buyElectricity";
            default: return "buyVoucher";
        }
    }

    long commissionFor(Product p, long amountCents) {
        return p.commissionPct.multiply(BigDecimal.valueOf(amountCents))
                .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValueExact();
    }

    Notice notify(Vendor v, String status, String message, LocalDateTime at) {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.vendorId = v.id;
        n.status = status;
        n.message = message;
        n.at = at;
        notices.put(n.id, n);
        return n;
    }

    TopUp topUp(Vendor v, String service, String method, LocalDate date, long amountCents, long feeCents) {
        TopUp t = new TopUp();
        t.id = nextTopUpId++;
        t.vendorId = v.id;
        t.service = service;
        t.method = method;
        t.date = date;
        t.amountCents = amountCents;
        t.feeCents = feeCents;
        topups.add(t);
        return t;
    }

    Favourite addFavourite(Vendor v, String title, String first, String last, String mobile, String providerId) {
        Provider pr = providers.get(providerId);
        Favourite f = new Favourite();
        f.id = nextFavId++;
        f.vendorId = v.id;
        f.title = title;
        f.firstName = first;
        f.surname = last;
        f.mobile = mobile;
        f.providerId = providerId;
        f.providerName = pr == null ? "" : pr.name;
        f.accRef = mobile;
        favourites.add(f);
        return f;
    }

    /** Records a successful sale (the caller has already taken the money). */
    Txn recordSale(Vendor v, Product p, String transId, String transType, String serial, String mobile,
                   long amountCents, LocalDateTime at) {
        Txn t = new Txn();
        t.id = nextTxnId++;
        t.vendorId = v.id;
        t.service = categoryOf(p).service;
        t.transId = transId;
        t.transType = transType == null || transType.isEmpty() ? "CASH" : transType;
        t.amountCents = amountCents;
        t.commissionCents = commissionFor(p, amountCents);
        t.at = at;
        t.productName = p.name;
        t.prodId = p.id;
        t.status = "Success";
        t.type = productType(p.typeLabel);
        t.serial = serial == null ? "" : serial;
        t.mobile = mobile;
        t.provider = providers.get(p.providerId).name;
        if (p.typeLabel.equals("Pin")) t.pin = digits(16);
        txns.add(t);
        return t;
    }

    // ---- catalogue and seed ------------------------------------------------------------------

    private void country(String id, String name, String locale) {
        Country c = new Country();
        c.id = id; c.name = name; c.locale = locale;
        countries.put(id, c);
    }

    private void category(String id, String service) {
        Category c = new Category();
        c.id = id; c.service = service;
        categories.put(id, c);
    }

    private void provider(String id, String name, String categoryId) {
        Provider p = new Provider();
        p.id = id; p.name = name; p.categoryId = categoryId;
        providers.put(id, p);
    }

    private void product(String id, String providerId, String name, String label, String amount, String pct) {
        Product p = new Product();
        p.id = id; p.providerId = providerId; p.name = name; p.typeLabel = label;
        p.amountCents = parseMoney(amount);
        p.commissionPct = new BigDecimal(pct);
        p.minCents = label.equals("Electricity") ? 1000 : 200;         // R10.00 / R2.00
        p.maxCents = label.equals("Electricity") ? 500000 : 100000;    // R5000.00 / R1000.00
        products.put(id, p);
    }

    private void meter(String ref, String providerId, String name, String address, String due, String max, String tariff) {
        Meter m = new Meter();
        m.ref = ref; m.providerId = providerId; m.name = name; m.address = address;
        m.dueCents = parseMoney(due); m.maxCents = parseMoney(max); m.tariff = new BigDecimal(tariff);
        meters.put(ref, m);
    }

    Vendor addVendor(String title, String first, String last, String dob, String countryId, String mobile,
                     String email, String rating, String username, String nationalId) {
        Vendor v = new Vendor();
        v.id = nextVendorId++;
        v.title = title; v.firstname = first; v.surname = last; v.dob = dob; v.countryId = countryId;
        v.mobile = mobile; v.email = email; v.rating = rating; v.username = username;
        v.nationalId = nationalId;
        v.referralCode = "ZEN" + v.id;
        v.balanceCents = NEW_VENDOR_BALANCE;
        vendors.put(v.id, v);
        return v;
    }

    Store() {
        country("1", "South Africa", "en_ZA");
        country("2", "Botswana", "en_BW");
        country("3", "Namibia", "en_NA");
        country("4", "Lesotho", "en_LS");
        country("5", "Eswatini", "en_SZ");
        country("6", "Zimbabwe", "en_ZW");

        // Tile tags of VendStartFragment: 1 Mobile, 2 Billpay, 4 Wallet (3 opens Payme, no providers).
        // The service names are the type filter labels of HistoryFragment.
        category("1", "Mobile Airtime Topup");
        category("2", "Billpay & Utility Tokens");
        category("3", "M-Ticketing");
        category("4", "Online Vouchers");

        provider("11", "Vodacom", "1");
        provider("12", "MTN", "1");
        provider("13", "Cell C", "1");
        provider("14", "Telkom Mobile", "1");
        provider("21", "Eskom Prepaid", "2");
        provider("22", "City Power Johannesburg", "2");
        provider("23", "City of Cape Town", "2");
        provider("41", "Google Play", "4");
        provider("42", "Netflix", "4");
        provider("43", "Steam", "4");
        provider("44", "1Voucher", "4");

        product("1101", "11", "Vodacom R5 Airtime Voucher", "Pin", "5.00", "5");
        product("1102", "11", "Vodacom R10 Airtime Voucher", "Pin", "10.00", "5");
        product("1103", "11", "Vodacom R29 Airtime Voucher", "Pin", "29.00", "5");
        product("1104", "11", "Vodacom Direct Airtime", "Pinless", "0", "4.5");
        product("1105", "11", "Vodacom 1GB Data Bundle", "Data Bundle", "99.00", "4");
        product("1201", "12", "MTN R10 Airtime Voucher", "Pin", "10.00", "5");
        product("1202", "12", "MTN R30 Airtime Voucher", "Pin", "30.00", "5");
        product("1203", "12", "MTN Direct Airtime", "Pinless", "0", "4.5");
        product("1204", "12", "MTN 500MB Data Bundle", "Data Bundle", "59.00", "4");
        product("1301", "13", "Cell C R10 Airtime Voucher", "Pin", "10.00", "5.5");
        product("1302", "13", "Cell C R25 Airtime Voucher", "Pin", "25.00", "5.5");
        product("1303", "13", "Cell C Direct Airtime", "Pinless", "0", "5");
        product("1304", "13", "Cell C 1GB Data Bundle", "Data Bundle", "89.00", "4");
        product("1401", "14", "Telkom R20 Airtime Voucher", "Pin", "20.00", "6");
        product("1402", "14", "Telkom Direct Airtime", "Pinless", "0", "5");
        product("1403", "14", "Telkom 2GB Data Bundle", "Data Bundle", "149.00", "4.5");
        product("2101", "21", "Eskom Prepaid Electricity", "Electricity", "0", "1.5");
        product("2201", "22", "City Power Prepaid Electricity", "Electricity", "0", "1.5");
        product("2301", "23", "Cape Town Prepaid Electricity", "Electricity", "0", "1.5");
        product("4101", "41", "Google Play R100 Voucher", "Pin", "100.00", "3");
        product("4102", "41", "Google Play R250 Voucher", "Pin", "250.00", "3");
        product("4201", "42", "Netflix R199 Voucher", "Pin", "199.00", "3");
        product("4301", "43", "Steam R150 Wallet Code", "Pin", "150.00", "3");
        product("4401", "44", "1Voucher R50", "Pin", "50.00", "2.5");
        product("4402", "44", "1Voucher R100", "Pin", "100.00", "2.5");

        meter("04040404040", "21", "J Smith", "12 Main Road, Soweto, 1804", "0.00", "2000.00", "2.45");
        meter("04111111111", "21", "M Dube", "7 Church Street, Polokwane, 0699", "45.30", "1500.00", "2.45");
        meter("07123456789", "22", "P Naidoo", "88 Jan Smuts Avenue, Johannesburg, 2196", "120.00", "3000.00", "2.80");
        meter("07000000001", "22", "L Mahlangu", "15 Louis Botha Avenue, Orange Grove, 2192", "0.00", "2500.00", "2.80");
        meter("01234567890", "23", "A van der Merwe", "3 Long Street, Cape Town, 8001", "0.00", "2500.00", "3.10");

        terms = "ZENNELIO VENDOR TERMS AND CONDITIONS\n\n"
                + "1. Your Zennelio vendor account lets you sell prepaid airtime, data bundles, electricity tokens and "
                + "online vouchers from your vending balance.\n"
                + "2. Every sale is taken from your vending balance when it is made. Sales cannot be reversed once the "
                + "product has been delivered.\n"
                + "3. You earn the commission shown in My Commissions on every successful sale.\n"
                + "4. Keep your passcode secret. You are responsible for all sales made with your account.\n"
                + "5. The Free plan is limited to " + FREE_PLAN_MONTHLY_SALES + " sales a month. The Standard plan costs R"
                + money(SUBSCRIPTION_FEE) + " a month, taken from your vending balance.\n"
                + "6. Top up your vending balance by bank deposit, mobile money, debit card or cash at an outlet, quoting "
                + "your account reference.\n";

        faq.add(new String[]{"1", "Account", "How do I activate my account?",
                "After registering you receive a 6-digit verification code by SMS. Enter it on the Verify Account screen and choose your 6-digit passcode."});
        faq.add(new String[]{"2", "Account", "I forgot my passcode. What now?",
                "Tap 'Forgot passcode' on the login screen and enter your date of birth, country and mobile number. A new passcode is sent to you by SMS."});
        faq.add(new String[]{"3", "Vending", "How do I sell airtime?",
                "Tap Mobile, choose the network and the product, enter the customer's mobile number and confirm. Vouchers show a PIN; direct airtime is loaded straight onto the phone."});
        faq.add(new String[]{"4", "Vending", "How do I sell electricity?",
                "Tap Billpay, choose the utility, enter the meter number and the amount. Check the customer details, then confirm to receive the token."});
        faq.add(new String[]{"5", "Balance", "How do I top up my vending balance?",
                "Open My Account and tap Top Up. Pay by bank deposit quoting your account reference, or deposit cash at any outlet. The minimum deposit is R" + money(MINIMUM_DEPOSIT) + "."});
        faq.add(new String[]{"6", "Balance", "How is my commission paid?",
                "Commission is earned on every successful sale at the rates in My Commissions and is shown on your account screen."});
        faq.add(new String[]{"7", "Plans", "What does the Standard plan give me?",
                "Unlimited sales for one month for R" + money(SUBSCRIPTION_FEE) + ", taken from your vending balance."});

        seedDemoVendors();
    }

    private void seedDemoVendors() {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();

        Vendor demo = addVendor("Mr", "Demo", "Vendor", "1985-6-15", "1", "0820000001", "demo.vendor@zennelio.example",
                "3", "0820000001", "8506155009087");
        demo.passcode = "123456";
        demo.status = "Active";

        // Sales history: today, yesterday, a few days and weeks back.
        Object[][] sales = {
                {0, "1102", "0821234567", null}, {0, "1203", "0831234567", "25.00"}, {0, "2101", "0821234567", "150.00"},
                {1, "1105", "0829876543", null}, {1, "4101", "0845551234", null},
                {3, "1301", "0841112222", null}, {3, "1402", "0813334444", "50.00"},
                {9, "1202", "0731234567", null}, {9, "2201", "0761234567", "200.00"},
                {16, "1104", "0721239876", "20.00"}, {16, "4201", "0825556666", null},
                {24, "1103", "0829990000", null},
        };
        LocalTime[] times = {LocalTime.of(9, 12, 30), LocalTime.of(13, 45, 10), LocalTime.of(17, 5, 55)};
        int i = 0;
        for (Object[] s : sales) {
            int daysAgo = (Integer) s[0];
            Product p = products.get((String) s[1]);
            long amount = s[3] == null ? p.amountCents : parseMoney((String) s[3]);
            LocalDateTime at;
            if (daysAgo == 0) {
                at = now.minusMinutes(5L * (i + 1));
                if (!at.toLocalDate().equals(today)) at = today.atStartOfDay();
            } else {
                at = today.minusDays(daysAgo).atTime(times[i % times.length]);
            }
            String transId = demo.id + "_" + at.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() + "_" + (10000 + i);
            Txn t = recordSale(demo, p, transId, "CASH", "seed-device", (String) s[2], amount, at);
            if (p.typeLabel.equals("Electricity")) {
                Meter m = p.id.equals("2101") ? meters.get("04040404040") : meters.get("07123456789");
                t.accountRef = m.ref;
                t.token = digits(20);
                t.units = BigDecimal.valueOf(amount).movePointLeft(2).divide(m.tariff, 1, RoundingMode.DOWN) + " kWh";
            }
            i++;
        }
        demo.balanceCents = 100000;   // R1000.00 after the history above

        topUp(demo, "Bank Deposit", "FNB Bank Deposit", today.minusDays(28), 50000, 0);
        topUp(demo, "Debit Card", "Debit Card (Visa ****4821)", today.minusDays(12), 30000, 750);
        topUp(demo, "Mobile Money", "Mobile Money (0820000001)", today.minusDays(5), 20000, 200);
        topUp(demo, "Bank Deposit", "Standard Bank Deposit", today.minusDays(2), 40000, 0);

        notify(demo, "2", "Welcome to Zennelio! Your vendor account is active.", now.minusDays(30).withNano(0));
        notify(demo, "2", "Your bank deposit of R500.00 has been credited to your vending balance.", now.minusDays(28).withNano(0));
        notify(demo, "1", "New: Netflix vouchers are now available under Online Vouchers.", now.minusDays(3).withNano(0));
        notify(demo, "1", "Scheduled maintenance on Sunday from 02:00 to 04:00. Vending may be unavailable.", now.minusDays(1).withNano(0));

        addFavourite(demo, "Ms", "Thandi", "Nkosi", "0821234567", "11");
        addFavourite(demo, "Mr", "Sipho", "Dlamini", "0831234567", "12");

        Vendor blocked = addVendor("Mrs", "Blocked", "Vendor", "1990-1-20", "1", "0820000002", "blocked.vendor@zennelio.example",
                "1", "0820000002", "9001200123088");
        blocked.passcode = "123456";
        blocked.status = "Active";
        blocked.blocked = true;
        blocked.balanceCents = 25000;  // R250.00
        recordSale(blocked, products.get("1201"), blocked.id + "_seed_10001", "CASH", "seed-device", "0835550000",
                1000, today.minusDays(2).atTime(11, 30, 0));
        topUp(blocked, "Bank Deposit", "FNB Bank Deposit", today.minusDays(20), 30000, 0);
        notify(blocked, "1", "You have reached the transaction limit of the Free plan. Subscribe to the Standard plan to continue selling.",
                now.minusDays(1).withNano(0));

        // A vendor whose account names an app version above the app's own (update prompt).
        Vendor outdated = addVendor("Mr", "Outdated", "Vendor", "1985-6-1", "1", "0820000003", "outdated.vendor@zennelio.example",
                "1", "0820000003", "8506015009088");
        outdated.passcode = "123456";
        outdated.status = "Active";
        outdated.version = "999";
    }
}
