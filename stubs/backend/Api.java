// Stand-in for the Zennelio app's backend server (for tests and tries on this machine; state in memory).
// Api: one handler per method path of the app's AsyncAPI.Method enum. Parameters are positional,
// in the order the app's callers pass them to AsyncAPI.execute(...).

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

final class Api {

    /** {"error": "text"}. */
    static final class ApiError extends RuntimeException {
        ApiError(String text) { super(text); }
    }

    /** Sale failures: {"error": {"text", "datetime", "reference_code"}}, as the sale dialogs read them. */
    static final class SaleError extends RuntimeException {
        final String reference;
        SaleError(String text, String reference) { super(text); this.reference = reference; }
    }

    interface Sms { void send(String mobile, String text); }

    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SALE_ERROR_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mma", Locale.US);
    /** An empty body: the data bundle and electricity screens read it as "account not found". */
    static final Object NOT_FOUND = new Object();

    private final Store s;
    private final Sms sms;
    final Map<String, Function<List<String>, Object>> methods = new LinkedHashMap<>();

    Api(Store store, Sms sms) {
        this.s = store;
        this.sms = sms;
        methods.put("countries", p -> countries());
        methods.put("tos/get", p -> Json.obj("content", s.terms));
        methods.put("faq/all", p -> faq());
        methods.put("vendors/add", this::register);
        methods.put("vendors/verify", this::verify);
        methods.put("vendors/verify/resend", this::resend);
        methods.put("authenticate", this::authenticate);
        methods.put("forgotpassword", this::forgotPassword);
        methods.put("myaccount", p -> List.of(account(vendor(p, 0))));
        methods.put("subscription/monthly", this::subscribe);
        methods.put("notification", this::notifications);
        methods.put("notification/set/read", this::readNotification);
        methods.put("notification/set/delete", this::deleteNotification);
        methods.put("paymentmethods", this::paymentMethods);
        methods.put("bankdetails", this::bankDetails);
        methods.put("myaccount/transactions", this::transactions);
        methods.put("myaccount/topups", this::topups);
        methods.put("profile", p -> List.of(profile(vendor(p, 0))));
        methods.put("profile/update", this::updateProfile);
        methods.put("report/daily", this::reportDaily);
        methods.put("report/recent_weeks", this::reportRecentWeeks);
        methods.put("report/weekly", this::reportWeekly);
        methods.put("report/commission_schedule", this::commissionSchedule);
        methods.put("providers", this::providers);
        methods.put("products", this::products);
        methods.put("transactions/add", this::addTransaction);
        methods.put("transactions/confirm", p -> confirm(p, false));
        methods.put("transactions/confirm/drd", p -> confirm(p, true));
        methods.put("favourites/details/all", this::favourites);
        methods.put("favourites/add", this::addFavourite);
        methods.put("reports/add", this::addErrorReport);
    }

    /** Runs one method; every request is serialised on the store. */
    Object call(String method, List<String> params) {
        synchronized (s) {
            try {
                return methods.get(method).apply(params);
            } catch (ApiError e) {
                return Json.obj("error", e.getMessage());
            } catch (SaleError e) {
                return Json.obj("error", Json.obj("text", e.getMessage(),
                        "datetime", LocalDateTime.now().format(SALE_ERROR_TIME), "reference_code", e.reference));
            }
        }
    }

    // ---- small helpers -----------------------------------------------------------------------

    private static String p(List<String> p, int i) {
        return i < p.size() && p.get(i) != null ? p.get(i).trim() : "";
    }

    private Store.Vendor vendor(List<String> p, int i) {
        Store.Vendor v = s.vendorById(p(p, i));
        if (v == null) throw new ApiError("Account not found");
        return v;
    }

    private SaleError saleError(String text) {
        return new SaleError(text, "ZR" + s.digits(8));
    }

    private static boolean validMobile(String m) {
        return m.matches("0[1-9]\\d{7,10}");
    }

    private static boolean validEmail(String e) {
        return e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** "1990-7-4" or "1990-07-04" -> date; null when invalid. */
    private static LocalDate parseDob(String dob) {
        String[] f = dob.trim().split("-");
        if (f.length != 3) return null;
        try {
            return LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, Object> user(Store.Vendor v) {
        Store.Country c = s.countries.get(v.countryId);
        return Json.obj("id", String.valueOf(v.id), "locale", c == null ? "en_ZA" : c.locale, "username", v.username,
                "status", v.status, "mobile_no", v.mobile, "national_id", v.nationalId, "title", v.title,
                "firstname", v.firstname, "surname", v.surname, "date_of_birth", v.dob, "email", v.email,
                "referral_code", v.referralCode, "rating", v.rating);
    }

    // ---- reference data ----------------------------------------------------------------------

    private Object countries() {
        List<Object> out = new ArrayList<>();
        for (Store.Country c : s.countries.values()) out.add(Json.obj("id", c.id, "name", c.name));
        return out;
    }

    private Object faq() {
        List<Object> out = new ArrayList<>();
        for (String[] f : s.faq) out.add(Json.obj("id", f[0], "category", f[1], "question", f[2], "answer", f[3]));
        return out;
    }

    // ---- registration and login --------------------------------------------------------------

    /** title, firstname, surname, date_of_birth (y-m-d), country id, mobile_no, email, rating, username, referral_code, national_id */
    private Object register(List<String> p) {
        String title = p(p, 0), first = p(p, 1), last = p(p, 2), dob = p(p, 3), countryId = p(p, 4);
        String mobile = Store.normMobile(p(p, 5)), email = p(p, 6), rating = p(p, 7), username = p(p, 8);
        String nationalId = p(p, 10);
        if (title.isEmpty() || first.isEmpty() || last.isEmpty() || dob.isEmpty() || mobile.isEmpty()
                || email.isEmpty() || nationalId.isEmpty()) throw new ApiError("Please fill all fields!");
        LocalDate birth = parseDob(dob);
        if (birth == null || !birth.isBefore(LocalDate.now())) throw new ApiError("Date of birth is not valid");
        if (ChronoUnit.YEARS.between(birth, LocalDate.now()) < 16) throw new ApiError("You should be at least 16 years to continue!");
        if (!s.countries.containsKey(countryId)) throw new ApiError("Please select your country");
        if (!validMobile(mobile)) throw new ApiError("Phone field has an incorrect format!");
        if (!validEmail(email)) throw new ApiError("Email field has an incorrect format!");
        if (username.isEmpty()) username = mobile;
        if (s.vendorByLogin(mobile) != null || s.vendorByLogin(username) != null)
            throw new ApiError("This mobile number is already registered");
        if (!rating.matches("[0-5]")) rating = "1";
        Store.Vendor v = s.addVendor(title, first, last, dob, countryId, mobile, email, rating, username, nationalId);
        v.verifyCode = s.sixDigitCode();
        s.topUp(v, "Online Wallet", "Opening balance", LocalDate.now(), v.balanceCents, 0);
        sms.send(v.mobile, "Your Zennelio verification code is " + v.verifyCode);
        return user(v);
    }

    /** (id, code, passcode) or ("byusername", mobile/username, code, passcode) */
    private Object verify(List<String> p) {
        Store.Vendor v;
        String code, passcode;
        if (p(p, 0).equalsIgnoreCase("byusername")) {
            v = s.vendorByLogin(p(p, 1));
            code = p(p, 2);
            passcode = p(p, 3);
        } else {
            v = s.vendorById(p(p, 0));
            code = p(p, 1);
            passcode = p(p, 2);
        }
        if (v == null) throw new ApiError("Account not found");
        if (v.verifyCode == null) throw new ApiError("No verification code was requested for this account. Tap Resend to get one.");
        if (!v.verifyCode.equals(code)) {
            if (++v.wrongCodes >= 5) {
                v.verifyCode = null;
                throw new ApiError("Too many wrong verification codes. Tap Resend to get a new one.");
            }
            throw new ApiError("The verification code is incorrect");
        }
        if (!passcode.matches("\\d{6}")) throw new ApiError("Passcode should have 6 digits!");
        v.passcode = passcode;
        v.status = "Active";
        v.verifyCode = null;
        v.wrongCodes = 0;
        s.notify(v, "1", "Welcome to Zennelio! Your vendor account is active.", LocalDateTime.now().withNano(0));
        return user(v);
    }

    /** (mobile/username) */
    private Object resend(List<String> p) {
        Store.Vendor v = s.vendorByLogin(p(p, 0));
        if (v == null) throw new ApiError("This mobile number is not registered");
        v.verifyCode = s.sixDigitCode();
        v.wrongCodes = 0;
        sms.send(v.mobile, "Your Zennelio verification code is " + v.verifyCode);
        return Json.obj("result", "ok", "message", "A new verification code has been sent by SMS");
    }

    /** (mobile/username, passcode) */
    private Object authenticate(List<String> p) {
        Store.Vendor v = s.vendorByLogin(p(p, 0));
        if (v == null) throw new ApiError("Mobile number or passcode incorrect");
        if (!"Active".equals(v.status)) throw new ApiError("Account not verified");
        if (v.passcode == null || !v.passcode.equals(p(p, 1))) throw new ApiError("Mobile number or passcode incorrect");
        return user(v);
    }

    /** (date_of_birth y-m-d, country name, mobile) */
    private Object forgotPassword(List<String> p) {
        LocalDate dob = parseDob(p(p, 0));
        String country = p(p, 1);
        Store.Vendor v = s.vendorByLogin(p(p, 2));
        Store.Country c = v == null ? null : s.countries.get(v.countryId);
        if (v == null || dob == null || !dob.equals(parseDob(v.dob)) || c == null || !c.name.equalsIgnoreCase(country))
            throw new ApiError("The details you entered do not match our records");
        if (!"Active".equals(v.status)) throw new ApiError("Account not verified");
        v.passcode = s.sixDigitCode();
        sms.send(v.mobile, "Your Zennelio new passcode is " + v.passcode);
        return Json.obj("result", "ok", "message", "A new passcode has been sent by SMS");
    }

    // ---- account -----------------------------------------------------------------------------

    private Map<String, Object> account(Store.Vendor v) {
        long commission = 0;
        for (Store.Txn t : s.txns) if (t.vendorId == v.id) commission += t.commissionCents;
        boolean sub = s.subscribed(v);
        String status = sub ? "Active" : v.subscriptionEnd == null ? "Inactive" : "Expired";
        String offset = ZoneId.systemDefault().getRules().getOffset(java.time.Instant.now()).getId();
        return Json.obj("id", String.valueOf(v.id), "vendor_id", String.valueOf(v.id),
                "vending_balance", Store.money(v.balanceCents), "currency_format", "%.2f", "currency_prefix", "R",
                "currency_smallest_unit", "0.01", "currency_name", "South African Rand",
                "commission", Store.money(commission), "date_time", LocalDateTime.now().format(DATE_TIME),
                "version", v.version, "time_zone_offset", offset.equals("Z") ? "+00:00" : offset,
                "credit_limit", "0.00", "subscription_fee", Store.money(Store.SUBSCRIPTION_FEE),
                "subscription_prod_id", Store.SUBSCRIPTION_PROD_ID, "status", status, "trans_status", s.transStatus(v),
                "minimum_deposit", Store.money(Store.MINIMUM_DEPOSIT),
                "end_date", v.subscriptionEnd == null ? "" : v.subscriptionEnd.format(DATE_TIME),
                "rating", v.rating, "plan", sub ? "Standard" : "Free");
    }

    /** (vendor id, subscription_prod_id, fee in cents: "99.00" sent as "9900") */
    private Object subscribe(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        if (!Store.SUBSCRIPTION_PROD_ID.equals(p(p, 1))) throw new ApiError("Unknown subscription product");
        if (!p(p, 2).equals(String.valueOf(Store.SUBSCRIPTION_FEE)))
            throw new ApiError("The subscription fee is R" + Store.money(Store.SUBSCRIPTION_FEE));
        if (v.balanceCents < Store.SUBSCRIPTION_FEE) throw new ApiError("Insufficient vending balance");
        v.balanceCents -= Store.SUBSCRIPTION_FEE;
        LocalDateTime from = s.subscribed(v) ? v.subscriptionEnd : LocalDateTime.now().withNano(0);
        v.subscriptionEnd = from.plusMonths(1);
        v.blocked = false;
        s.notify(v, "1", "Your Zennelio plan is now Standard, valid until " + v.subscriptionEnd.format(DAY) + ".", LocalDateTime.now().withNano(0));
        return Json.obj("result", "ok", "plan", "Standard", "status", "Active",
                "end_date", v.subscriptionEnd.format(DATE_TIME), "vending_balance", Store.money(v.balanceCents));
    }

    /** (vendor id) -> exactly the NotificationItem fields */
    private Object notifications(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        List<Store.Notice> list = new ArrayList<>();
        for (Store.Notice n : s.notices.values()) if (n.vendorId == v.id) list.add(n);
        list.sort(Comparator.comparing((Store.Notice n) -> n.at).thenComparingLong(n -> n.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Notice n : list)
            out.add(Json.obj("id", String.valueOf(n.id), "vendor_id", String.valueOf(n.vendorId), "status", n.status,
                    "message", n.message, "date", n.at.format(DATE_TIME)));
        return out;
    }

    private Store.Notice notice(List<String> p) {
        try {
            Store.Notice n = s.notices.get(Long.parseLong(p(p, 0)));
            if (n != null) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError("Notification not found");
    }

    /** (notification id): status "2" = read, the value NotificationsFragment sets and still lists */
    private Object readNotification(List<String> p) {
        Store.Notice n = notice(p);
        n.status = "2";
        return Json.obj("result", "ok", "id", String.valueOf(n.id), "status", n.status);
    }

    /** (notification id) */
    private Object deleteNotification(List<String> p) {
        Store.Notice n = notice(p);
        s.notices.remove(n.id);
        return Json.obj("result", "ok", "id", String.valueOf(n.id));
    }

    /** (vendor id): ids 1-4 as TopupFragment maps them */
    private Object paymentMethods(List<String> p) {
        vendor(p, 0);
        return List.of(Json.obj("id", "1", "name", "Bank Deposit"), Json.obj("id", "2", "name", "Mobile Money"),
                Json.obj("id", "3", "name", "Debit Card"), Json.obj("id", "4", "name", "Cash Top Up"));
    }

    /** (vendor id) -> BankDetailsItem list, bank_reference = the vendor's account reference */
    private Object bankDetails(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        String ref = s.accountReference(v);
        return List.of(
                Json.obj("id", "1", "account_name", "Zennelio (Pty) Ltd", "account_no", "62845190773",
                        "bank_name", "First National Bank", "bank_reference", ref, "branch_code", "250655"),
                Json.obj("id", "2", "account_name", "Zennelio (Pty) Ltd", "account_no", "071234568",
                        "bank_name", "Standard Bank", "bank_reference", ref, "branch_code", "051001"));
    }

    /** (vendor id) -> TransactionItem list, newest first */
    private Object transactions(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        List<Store.Txn> list = new ArrayList<>();
        for (Store.Txn t : s.txns) if (t.vendorId == v.id) list.add(t);
        list.sort(Comparator.comparing((Store.Txn t) -> t.at).thenComparingLong(t -> t.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.Txn t : list) {
            Map<String, Object> m = Json.obj("id", String.valueOf(t.id), "vendor_id", String.valueOf(t.vendorId),
                    "service", t.service, "trans_id", t.transId, "trans_type", t.transType,
                    "trans_cost", Store.money(t.amountCents), "trans_amount", Store.money(t.amountCents),
                    "trans_date", t.at.format(DAY), "trans_time", t.at.format(TIME), "product_name", t.productName,
                    "prod_id", t.prodId, "trans_status", t.status, "type", t.type, "serial_number", t.serial,
                    "mobile_no", t.mobile, "commission", Store.money(t.commissionCents), "provider", t.provider);
            if (t.pin != null) m.put("pin", t.pin);
            if (t.token != null) m.put("token", t.token);
            if (t.accountRef != null) m.put("account_ref", t.accountRef);
            out.add(m);
        }
        return out;
    }

    /** (vendor id) -> TopUpItem list, newest first */
    private Object topups(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        List<Store.TopUp> list = new ArrayList<>();
        for (Store.TopUp t : s.topups) if (t.vendorId == v.id) list.add(t);
        list.sort(Comparator.comparing((Store.TopUp t) -> t.date).thenComparing(t -> t.id).reversed());
        List<Object> out = new ArrayList<>();
        for (Store.TopUp t : list)
            out.add(Json.obj("id", String.valueOf(t.id), "wallet_account_no", s.accountReference(v),
                    "vendor_id", String.valueOf(v.id), "service", t.service, "topup_date", t.date.format(DAY),
                    "topup_amount", Store.money(t.amountCents), "topup_method", t.method,
                    "topup_fee", Store.money(t.feeCents)));
        return out;
    }

    private Map<String, Object> profile(Store.Vendor v) {
        Store.Country c = s.countries.get(v.countryId);
        return Json.obj("username", v.username, "name", c == null ? "" : c.name, "first_name", v.firstname,
                "surname", v.surname, "email_address", v.email, "mobile_no", v.mobile, "referral_code", v.referralCode,
                "national_id_no", v.nationalId, "date_of_birth", v.dob, "title", v.title);
    }

    /** (vendor id, email, mobile) */
    private Object updateProfile(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        String email = p(p, 1), mobile = Store.normMobile(p(p, 2));
        if (email.isEmpty() || mobile.isEmpty()) throw new ApiError("Please fill all fields!");
        if (!validEmail(email)) throw new ApiError("Email field has an incorrect format!");
        if (!validMobile(mobile)) throw new ApiError("Phone field has an incorrect format!");
        Store.Vendor other = s.vendorByLogin(mobile);
        if (other != null && other != v) throw new ApiError("This mobile number is already registered");
        if (v.username.equals(v.mobile)) v.username = mobile;   // the mobile number doubles as username
        v.mobile = mobile;
        v.email = email;
        return profile(v);
    }

    // ---- reports -----------------------------------------------------------------------------

    private List<Store.Txn> sales(Store.Vendor v) {
        List<Store.Txn> list = new ArrayList<>();
        for (Store.Txn t : s.txns) if (t.vendorId == v.id && "Success".equals(t.status)) list.add(t);
        return list;
    }

    /** Week numbering of the app's calendars: weeks start on Sunday, week 1 holds 1 January. */
    private static Calendar weekCalendar() {
        Calendar c = Calendar.getInstance(Locale.US);
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        c.setMinimalDaysInFirstWeek(1);
        return c;
    }

    private static LocalDate toDate(Calendar c) {
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static LocalDate weekStart(LocalDate d) {
        int back = d.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : d.getDayOfWeek().getValue();
        return d.minusDays(back);
    }

    private static int weekOfYear(LocalDate d) {
        Calendar c = weekCalendar();
        c.clear();
        c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /** (vendor id, yyyy-MM-dd) -> per provider {provider, sum, trans_date, date} */
    private Object reportDaily(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        LocalDate day;
        try {
            day = LocalDate.parse(p(p, 1), DAY);
        } catch (RuntimeException e) {
            throw new ApiError("Date should be given as yyyy-MM-dd");
        }
        Map<String, Long> sums = new TreeMap<>();
        for (Store.Txn t : sales(v)) if (t.at.toLocalDate().equals(day)) sums.merge(t.provider, t.amountCents, Long::sum);
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : sums.entrySet())
            out.add(Json.obj("provider", e.getKey(), "sum", Store.money(e.getValue()), "trans_date", day.format(DAY),
                    "date", day.format(DAY)));
        return out;
    }

    /** (vendor id, count) -> the latest weeks with sales, newest first: {week_of_year, sum, date, trans_date, year} */
    private Object reportRecentWeeks(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        int count;
        try {
            count = Math.max(1, Math.min(520, Integer.parseInt(p(p, 1))));
        } catch (NumberFormatException e) {
            count = 20;
        }
        TreeMap<LocalDate, Long> weeks = new TreeMap<>();
        for (Store.Txn t : sales(v)) weeks.merge(weekStart(t.at.toLocalDate()), t.amountCents, Long::sum);
        List<Object> out = new ArrayList<>();
        for (Map.Entry<LocalDate, Long> e : weeks.descendingMap().entrySet()) {
            if (out.size() >= count) break;
            LocalDate start = e.getKey();
            // the week number of the week's Saturday, so a week that runs into January counts as week 1
            out.add(Json.obj("week_of_year", String.valueOf(weekOfYear(start.plusDays(6))), "sum", Store.money(e.getValue()),
                    "date", start.format(DAY), "trans_date", start.format(DAY), "year", String.valueOf(start.plusDays(6).getYear())));
        }
        return out;
    }

    /** (vendor id, week_of_year) -> per day of that week (this year's, or last year's if it lies ahead) */
    private Object reportWeekly(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        int week;
        try {
            week = Integer.parseInt(p(p, 1));
        } catch (NumberFormatException e) {
            throw new ApiError("Week of year should be a number");
        }
        if (week < 1 || week > 53) throw new ApiError("Week of year should be between 1 and 53");
        // Same steps as ReportingWeeklyFragment: set WEEK_OF_YEAR on today's calendar, then DAY_OF_WEEK.
        Calendar c = weekCalendar();
        c.set(Calendar.WEEK_OF_YEAR, week);
        c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        LocalDate start = toDate(c);
        if (start.isAfter(LocalDate.now())) {
            c = weekCalendar();
            c.add(Calendar.YEAR, -1);
            c.set(Calendar.WEEK_OF_YEAR, week);
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            start = toDate(c);
        }
        LocalDate end = start.plusDays(6);
        TreeMap<LocalDate, Long> days = new TreeMap<>();
        for (Store.Txn t : sales(v)) {
            LocalDate d = t.at.toLocalDate();
            if (!d.isBefore(start) && !d.isAfter(end)) days.merge(d, t.amountCents, Long::sum);
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<LocalDate, Long> e : days.entrySet())
            out.add(Json.obj("date", e.getKey().format(DAY), "sum", Store.money(e.getValue()),
                    "trans_date", e.getKey().format(DAY), "week_of_year", String.valueOf(week)));
        return out;
    }

    /** (vendor id) -> {name, type, service, commission, vendor_id} per product */
    private Object commissionSchedule(List<String> p) {
        Store.Vendor v = vendor(p, 0);
        List<Object> out = new ArrayList<>();
        for (Store.Product pr : s.products.values())
            out.add(Json.obj("name", pr.name, "type", pr.typeLabel, "service", s.categoryOf(pr).service,
                    "commission", pr.commissionPct.stripTrailingZeros().toPlainString() + "%",
                    "vendor_id", String.valueOf(v.id)));
        return out;
    }

    // ---- catalogue ---------------------------------------------------------------------------

    /** (category id, vendor id) -> [{id, provider, type}] */
    private Object providers(List<String> p) {
        Store.Category c = s.categories.get(p(p, 0));
        if (c == null) throw new ApiError("Unknown service category");
        vendor(p, 1);
        List<Object> out = new ArrayList<>();
        for (Store.Provider pr : s.providers.values())
            if (pr.categoryId.equals(c.id)) out.add(Json.obj("id", pr.id, "provider", pr.name, "type", c.service));
        return out;
    }

    /** (provider id) -> [{id, product, type, amount}] ; amount "0.00" = any amount */
    private Object products(List<String> p) {
        Store.Provider pr = s.providers.get(p(p, 0));
        if (pr == null) throw new ApiError("Unknown service provider");
        List<Object> out = new ArrayList<>();
        for (Store.Product x : s.products.values())
            if (x.providerId.equals(pr.id))
                out.add(Json.obj("id", x.id, "product", x.name, "type", x.typeLabel, "amount", Store.money(x.amountCents)));
        return out;
    }

    // ---- sales -------------------------------------------------------------------------------

    private Store.Txn txnByTransId(String transId) {
        for (Store.Txn t : s.txns) if (t.transId.equals(transId)) return t;
        return null;
    }

    private static Object saleAnswer(Store.Txn t, Store.Vendor v) {
        Map<String, Object> m = Json.obj("mobile_no", t.mobile, "name", t.productName, "trans_id", t.transId,
                "trans_amount", Store.money(t.amountCents), "commission", Store.money(t.commissionCents),
                "vending_balance", Store.money(v.balanceCents));
        if (t.pin != null) m.put("pin", t.pin);
        if (t.token != null) {
            m.put("token", t.token);
            m.put("units", t.units);
            m.put("account_ref", t.accountRef);
        }
        return List.of(m);
    }

    private void checkCanSell(Store.Vendor v) {
        if (!"Active".equals(v.status)) throw saleError("Account is not active");
        if ("deny".equals(s.transStatus(v)))
            throw saleError("You have reached the maximum number of transactions on the Free plan. Please subscribe to continue.");
    }

    private String newConfirmationNumber() {
        String n;
        do n = s.digits(10); while (s.pendings.containsKey(n));
        return n;
    }

    /**
     * (trans_date, trans_time, trans_id, trans_type, prod_id, trans_amount, serial_number, vendor_id,
     *  mobile_no or account reference, type). A Data Bundle product makes this a lookup by mobile number and an
     * Electricity product a lookup by meter number; neither takes money. Every other product is a sale.
     */
    private Object addTransaction(List<String> p) {
        String transId = p(p, 2), transType = p(p, 3), prodId = p(p, 4), amount = p(p, 5), serial = p(p, 6);
        String target = p(p, 8), type = p(p, 9);
        boolean lookup = type.equals("directRechargeData") || type.equals("buyElectricity");
        Store.Vendor v = s.vendorById(p(p, 7));
        Store.Product pr = s.products.get(prodId);
        if (v == null) {
            if (lookup) throw new ApiError("Account not found");
            throw saleError("Vendor account not found");
        }
        if (pr == null) {
            if (lookup) throw new ApiError("Unknown product");
            throw saleError("Unknown product");
        }
        if (pr.typeLabel.equals("Data Bundle")) return lookupData(v, pr, target, transId);
        if (pr.typeLabel.equals("Electricity")) return lookupElectricity(v, pr, target, amount, transId);

        Store.Txn done = transId.isEmpty() ? null : txnByTransId(transId);
        if (done != null) {
            if (done.vendorId != v.id) throw saleError("Duplicate transaction id");
            return saleAnswer(done, v);   // a retry of a sale that already went through
        }
        checkCanSell(v);
        String mobile = Store.normMobile(target);
        if (!validMobile(mobile)) throw saleError("Phone field has an incorrect format!");
        Long cents = Store.parseMoney(amount);
        long charge;
        if (pr.amountCents > 0) {
            if (cents != null && cents != 0 && cents != pr.amountCents)
                throw saleError("The amount of " + pr.name + " is R" + Store.money(pr.amountCents));
            charge = pr.amountCents;
        } else {
            if (cents == null || cents <= 0) throw saleError("Amount can't be empty!");
            if (cents < pr.minCents || cents > pr.maxCents)
                throw saleError("The amount should be between R" + Store.money(pr.minCents) + " and R" + Store.money(pr.maxCents));
            charge = cents;
        }
        if (charge > v.balanceCents) throw saleError("Insufficient vending balance");
        v.balanceCents -= charge;
        if (transId.isEmpty()) transId = v.id + "_" + System.currentTimeMillis() + "_" + s.digits(5);
        Store.Txn t = s.recordSale(v, pr, transId, transType, serial, mobile, charge, LocalDateTime.now().withNano(0));
        return saleAnswer(t, v);
    }

    /** Data bundle lookup: any 10-digit number starting with 0 is a subscriber, except numbers ending in 0000. */
    private Object lookupData(Store.Vendor v, Store.Product pr, String target, String transId) {
        if (!"Active".equals(v.status)) throw new ApiError("Account is not active");
        String msisdn = Store.normMobile(target);
        if (!msisdn.matches("0\\d{9}") || msisdn.endsWith("0000")) return NOT_FOUND;
        Store.Pending pe = new Store.Pending();
        pe.confirmNum = newConfirmationNumber();
        pe.kind = "drd";
        pe.vendorId = v.id;
        pe.productId = pr.id;
        pe.target = msisdn;
        pe.transId = transId;
        pe.amountCents = pr.amountCents;
        pe.created = LocalDateTime.now();
        s.pendings.put(pe.confirmNum, pe);
        return Json.obj("provider", s.providers.get(pr.providerId).name, "msisdn", msisdn,
                "amount", Store.money(pr.amountCents), "bundle", pr.name, "confirmation_number", pe.confirmNum,
                "product_id", pr.id, "trans_id", transId);
    }

    /** Electricity lookup by meter number (known meters of that utility) and amount. */
    private Object lookupElectricity(Store.Vendor v, Store.Product pr, String ref, String amount, String transId) {
        if (!"Active".equals(v.status)) throw new ApiError("Account is not active");
        Store.Meter m = s.meters.get(ref.replace(" ", ""));
        if (m == null || !m.providerId.equals(pr.providerId)) return NOT_FOUND;
        Long cents = Store.parseMoney(amount);
        if (cents == null || cents <= 0) throw new ApiError("Please fill all fields!");
        if (cents < pr.minCents) throw new ApiError("The minimum amount is R" + Store.money(pr.minCents));
        if (cents > m.maxCents) throw new ApiError("The maximum amount for this meter is R" + Store.money(m.maxCents));
        Store.Pending pe = new Store.Pending();
        pe.confirmNum = newConfirmationNumber();
        pe.kind = "electricity";
        pe.vendorId = v.id;
        pe.productId = pr.id;
        pe.target = m.ref;
        pe.meter = m;
        pe.transId = transId;
        pe.amountCents = cents;
        pe.created = LocalDateTime.now();
        s.pendings.put(pe.confirmNum, pe);
        return Json.obj("service_provider", s.providers.get(pr.providerId).name, "acc_name", m.name,
                "account_ref", m.ref, "amount_due", Store.money(m.dueCents), "max_amount", Store.money(m.maxCents),
                "quota", units(cents, m), "customer_address", m.address, "confirmation_number", pe.confirmNum,
                "amount", Store.money(cents), "product_id", pr.id, "trans_id", transId);
    }

    private static String units(long cents, Store.Meter m) {
        return BigDecimal.valueOf(cents).movePointLeft(2).divide(m.tariff, 1, RoundingMode.DOWN).toPlainString() + " kWh";
    }

    /**
     * transactions/confirm (electricity) and transactions/confirm/drd (data bundles):
     * (vendor id, product id, confirmation_number, trans_id, amount, mobile). The amount charged is the one of the
     * lookup the confirmation number stands for.
     */
    private Object confirm(List<String> p, boolean drd) {
        Store.Vendor v = s.vendorById(p(p, 0));
        if (v == null) throw saleError("Vendor account not found");
        String confirmNum = p(p, 2), transId = p(p, 3), mobile = Store.normMobile(p(p, 5));
        Store.Pending pe = s.pendings.get(confirmNum);
        if (pe != null && pe.created.plusMinutes(Store.PENDING_MINUTES).isBefore(LocalDateTime.now())) {
            s.pendings.remove(confirmNum);
            pe = null;
        }
        if (pe == null) throw saleError("Confirmation number not found or expired. Please start the sale again.");
        if (pe.vendorId != v.id) throw saleError("This confirmation number belongs to another account");
        if (!pe.productId.equals(p(p, 1))) throw saleError("This confirmation number is for another product");
        if (drd != pe.kind.equals("drd")) throw saleError("This confirmation number cannot be confirmed here");
        checkCanSell(v);
        if (drd) {
            if (!mobile.isEmpty() && !mobile.equals(pe.target))
                throw saleError("The mobile number does not match the looked-up number " + pe.target);
            mobile = pe.target;
        } else if (!validMobile(mobile)) {
            throw saleError("Phone field has an incorrect format!");
        }
        if (pe.amountCents > v.balanceCents) throw saleError("Insufficient vending balance");
        if (transId.isEmpty()) transId = pe.transId;
        if (transId.isEmpty() || txnByTransId(transId) != null) transId = v.id + "_" + System.currentTimeMillis() + "_" + s.digits(5);
        Store.Product pr = s.products.get(pe.productId);
        v.balanceCents -= pe.amountCents;
        Store.Txn t = s.recordSale(v, pr, transId, "CASH", "", mobile, pe.amountCents, LocalDateTime.now().withNano(0));
        if (pe.meter != null) {
            t.accountRef = pe.meter.ref;
            t.token = s.digits(20);
            t.units = units(pe.amountCents, pe.meter);
        }
        s.pendings.remove(confirmNum);
        return saleAnswer(t, v);
    }

    // ---- favourites and error reports --------------------------------------------------------

    private static Map<String, Object> favourite(Store.Favourite f) {
        return Json.obj("id", String.valueOf(f.id), "fav_provider", f.providerName, "fav_acc_ref", f.accRef,
                "fav_mobile_tel", f.mobile, "fav_title", f.title, "fav_first_name", f.firstName, "fav_surname", f.surname,
                "vendor_id", String.valueOf(f.vendorId));
    }

    /** () -> every favourite (the app sends no parameter); (vendor id or username) -> that vendor's */
    private Object favourites(List<String> p) {
        Store.Vendor v = null;
        if (!p(p, 0).isEmpty()) {
            v = s.vendorById(p(p, 0));
            if (v == null) v = s.vendorByLogin(p(p, 0));
            if (v == null) throw new ApiError("Account not found");
        }
        List<Object> out = new ArrayList<>();
        for (Store.Favourite f : s.favourites) if (v == null || f.vendorId == v.id) out.add(favourite(f));
        return out;
    }

    /** (title, firstName, surname, mobileNo, providerId, username) */
    private Object addFavourite(List<String> p) {
        String title = p(p, 0), first = p(p, 1), last = p(p, 2), mobile = Store.normMobile(p(p, 3)), providerId = p(p, 4);
        Store.Vendor v = s.vendorByLogin(p(p, 5));
        if (v == null) throw new ApiError("Account not found");
        if (title.isEmpty() || first.isEmpty() || last.isEmpty() || mobile.isEmpty()) throw new ApiError("Please fill all fields!");
        if (!validMobile(mobile)) throw new ApiError("Phone field has an incorrect format!");
        return favourite(s.addFavourite(v, title, first, last, mobile, providerId));
    }

    /** (category, email, message, trans_id ("0" = none), user id ("-1" = not logged in)) */
    private Object addErrorReport(List<String> p) {
        String category = p(p, 0), email = p(p, 1), message = p(p, 2), transId = p(p, 3), userId = p(p, 4);
        if (category.isEmpty() || email.isEmpty() || message.isEmpty()) throw new ApiError("Please fill all fields!");
        if (!validEmail(email)) throw new ApiError("Email field has an incorrect format!");
        Store.ErrorReport r = new Store.ErrorReport();
        r.id = s.nextReportId++;
        r.category = category;
        r.email = email;
        r.message = message;
        r.transId = transId.isEmpty() ? "0" : transId;
        r.userId = userId.isEmpty() ? "-1" : userId;
        r.at = LocalDateTime.now().withNano(0);
        s.errorReports.add(r);
        return Json.obj("result", "ok", "id", String.valueOf(r.id), "reference", "REP" + (100000 + r.id),
                "trans_id", r.transId, "date", r.at.format(DATE_TIME));
    }
}
