package ca.dalviro.android.utils;

import android.os.SystemClock;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import io.reactivex.Single;

/**
 * Helpers of the book lists: access period of a book's account code (days remaining, expiry),
 * reading status, date display and click debouncing.
 */
public class AdapterUtils {

    /** getDaysRemaining value for an access period whose end date has passed. */
    private static final int EXPIRED = -3;
    /** getDaysRemaining value when the end date cannot be read. */
    private static final int UNKNOWN = -1;
    private static final long MIN_CLICK_INTERVAL = 1000;

    private static long lastClickTime;

    /**
     * True when a click comes less than a second after the previous accepted one (it is then to
     * be ignored).
     */
    public static synchronized boolean preventMultipleClicks() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * Reads the dates the app stores and receives: "yyyy-MM-dd'T'HH:mm:ss" (any fraction or zone
     * after it ignored), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Null when it is none of these.
     */
    private static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        String value = date.trim().replace('T', ' ');
        try {
            if (value.length() >= 19) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value.substring(0, 19));
            }
            if (value.length() >= 10) {
                return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value.substring(0, 10));
            }
        } catch (ParseException e) {
            return null;
        }
        return null;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * True when the date is more than seven days ago, and also when there is no readable date.
     */
    public static boolean isBeforeSevenDays(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return true;
        }
        Calendar sevenDaysAgo = Calendar.getInstance();
        sevenDaysAgo.add(Calendar.DAY_OF_YEAR, -7);
        return parsed.before(sevenDaysAgo.getTime());
    }

    /**
     * True when the start date is a day after today.
     */
    public static boolean isStartDateAfterToday(String startDate) {
        Date start = parseDate(startDate);
        if (start == null) {
            return false;
        }
        return startOfDay(start).after(startOfDay(new Date()));
    }

    /**
     * Whether the book's stored last-activity date is older than the incoming one (so it is to be
     * moved). No stored date counts as older; no incoming date never moves it.
     */
    public static boolean isLastHistoryDateOfAccountBookBeforeDate(String storedDate, String incomingDate) {
        Date incoming = parseDate(incomingDate);
        if (incoming == null) {
            return false;
        }
        Date stored = parseDate(storedDate);
        return stored == null || stored.before(incoming);
    }

    /**
     * Whether two dates are the same moment, whatever their written form; unreadable dates are
     * compared as text.
     */
    public static boolean areDatesSame(String firstDate, String secondDate) {
        Date first = parseDate(firstDate);
        Date second = parseDate(secondDate);
        if (first == null || second == null) {
            return firstDate == null ? secondDate == null : firstDate.equals(secondDate);
        }
        return first.getTime() == second.getTime();
    }

    /**
     * Days left until the end date, counted from today (0 on the last day), or -3 when the end
     * date has passed (expired), or -1 when the end date cannot be read.
     */
    public static int getDaysRemaining(String startDate, String endDate) {
        Date end = parseDate(endDate);
        if (end == null) {
            return UNKNOWN;
        }
        if (end.before(new Date())) {
            return EXPIRED;
        }
        long days = (startOfDay(end).getTimeInMillis() - startOfDay(new Date()).getTimeInMillis()) / (24L * 60 * 60 * 1000);
        return (int) days;
    }

    /**
     * A date in the device's language for display, e.g. "March 5, 2025"; "" when there is no
     * date, and the text as it is when it cannot be read.
     */
    public static String setDate(String date) {
        if (date == null) {
            return "";
        }
        Date parsed = parseDate(date);
        if (parsed == null) {
            return date;
        }
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(parsed);
    }

    /**
     * The signed-in user's books whose access period has expired, each with its expiredSeen flag.
     */
    public static Single<List<Books>> getBooksWithExpiredSeen() {
        return Single.fromCallable(new Callable<List<Books>>() {
            @Override
            public List<Books> call() throws Exception {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CSA.getInstance());
                List<Books> books = new ArrayList<>();
                for (AccountBooks accountBook : databaseHelper.getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId())) {
                    if (accountBook.getStartDate() == null || accountBook.getEndDate() == null
                            || getDaysRemaining(accountBook.getStartDate(), accountBook.getEndDate()) != EXPIRED
                            || !databaseHelper.checkIfBookExists(accountBook.getBook())) {
                        continue;
                    }
                    Books book = databaseHelper.bookById(accountBook.getBook());
                    book.setExpiredSeen(accountBook.getExpiredSeen());
                    books.add(book);
                }
                return books;
            }
        });
    }

    /**
     * Fills in, from the signed-in user's account books, what the lists show of each book: code,
     * status (0 new, 1 opened, 2 expired, 3 older than a week and not opened, 4 days remaining or
     * start date, 5 renewed), days-remaining text ("12 days remaining", "Starts March 5, 2025"),
     * below-30-days and renew flags. Books not in the user's account are left as they are.
     *
     * @param starts        the localized word put before a start date in the future
     * @param dayRemaining  the localized text after a count of 1
     * @param daysRemaining the localized text after any other count
     */
    public static Single<List<Books>> mergeWithAccountBooks(final List<Books> books, final String starts,
                                                            final String dayRemaining, final String daysRemaining) {
        return Single.fromCallable(new Callable<List<Books>>() {
            @Override
            public List<Books> call() throws Exception {
                if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                    return books;
                }
                int userId = CSA.getInstance().mSessionManager.getUserId();
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(CSA.getInstance());
                List<AccountBooks> accountBooks = databaseHelper.getActiveAccountBooks(userId);
                for (Books book : books) {
                    for (AccountBooks accountBook : accountBooks) {
                        if (accountBook.getBook() == book.getBooksId()) {
                            merge(book, accountBook, databaseHelper.getRenewAfterExpire(userId, book.getBooksId()) == 1,
                                    starts, dayRemaining, daysRemaining);
                            break;
                        }
                    }
                }
                return books;
            }
        });
    }

    private static void merge(Books book, AccountBooks accountBook, boolean renewedAfterExpire,
                              String starts, String dayRemaining, String daysRemaining) {
        if (accountBook.getAccountCodeId() != 0) {
            book.setAccountCodeId(accountBook.getAccountCodeId());
        }
        book.setExpiredSeen(accountBook.getExpiredSeen());

        String lastRead = accountBook.getLastHistoryActivityDate();
        String added = accountBook.getDateAddedToMyBooks() != null && accountBook.getDateAddedToMyBooks().length() > 0
                ? accountBook.getDateAddedToMyBooks() : book.getDatePurchased();
        if (lastRead != null && lastRead.length() > 0) {
            book.setStatus(1);
        } else if (isBeforeSevenDays(added)) {
            book.setStatus(3);
        } else {
            book.setStatus(0);
        }

        String startDate = accountBook.getStartDate();
        String endDate = accountBook.getEndDate();
        if (startDate == null || endDate == null) {
            return;
        }
        int remaining = getDaysRemaining(startDate, endDate);
        if (remaining == EXPIRED) {
            book.setStatus(2);
            book.setRenewButtonRequired(true);
            book.setDateExpired(setDate(endDate));
            return;
        }
        if (remaining == UNKNOWN) {
            return;
        }
        book.setRenewButtonRequired(false);
        if (isStartDateAfterToday(startDate)) {
            book.setHasStartDateInTheFuture(true);
            book.setDaysRemaining(starts + " " + setDate(startDate));
            book.setStatus(4);
            return;
        }
        book.setDaysRemaining(remaining + " " + (remaining == 1 ? dayRemaining : daysRemaining));
        book.setBelow30Days(remaining < 30);
        if (renewedAfterExpire) {
            book.setStatus(5);
        } else if (remaining < 30) {
            book.setStatus(4);
        }
    }
}
