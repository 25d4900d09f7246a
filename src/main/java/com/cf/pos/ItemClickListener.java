/*
 * Reacts to taps and selection changes in the employee list built by ContactLoadTask. A click on a
 * row hands the chosen Contact to the next screen according to the activity's _parent value: back
 * to the caller as a result for "" and "ix", or into ContactActivity for editing from "dashboard"
 * when the user may edit. After each event, users with an admin role or edit rights see Delete or
 * Select All badged with the selection count, or both hidden when nothing is selected. It relies
 * on mnu having been set by onCreateOptionsMenu.
 */
package com.cf.pos;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;

import com.google.gson.Gson;

import java.util.Map;

class ItemClickListener implements OnListItemClickMessageListener {
    final ContactLoadTask task;

    ItemClickListener(ContactLoadTask task) {
        super();
        this.task = task;
    }

    /**
     * contactPosition indexes the activity's contacts list, and negative values are ignored;
     * commands other than click, selected and deselected skip the switch but still update the
     * menu.
     */
    @Override
    public void onItemClicked(String command, int contactPosition, Map<String, String> mapSelected) {
        switch (command) {
            case "click":
                if (contactPosition > -1) {
                    // contactID and EmployeeID below read the same getter.
                    String contactID = task.runnable.employee.contacts.get(contactPosition).getContactID();
                    String contactCode = task.runnable.employee.contacts.get(contactPosition).getContactCode();

                    String EmployeeID = task.runnable.employee.contacts.get(contactPosition).getContactID();
                    String Title = task.runnable.employee.contacts.get(contactPosition).getTitle();
                    String FirstName = task.runnable.employee.contacts.get(contactPosition).getName1();
                    String LastName = task.runnable.employee.contacts.get(contactPosition).getName2();

                    // The three _parent checks are separate ifs, but _parent holds one value, so
                    // at most one branch runs; any other value only logs the click.
                    if (task.runnable.employee._parent.equals("")) {
                        Intent intent = new Intent(task.runnable.employee.getBaseContext(), SalesReceiptActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("Method", "Employee");
                        intent.putExtra("EmployeeID", EmployeeID);
                        intent.putExtra("ContactCode", contactCode);
                        intent.putExtra("Title", Title);
                        intent.putExtra("FirstName", FirstName);
                        intent.putExtra("LastName", LastName);
                        // The whole Contact travels as Gson JSON under "contact" so the receiver
                        // can rebuild it.
                        intent.putExtra("contact", new Gson().toJson(task.runnable.employee.contacts.get(contactPosition)));
                        // setResult only hands this intent back as result data to the activity
                        // that started the search; it does not launch SalesReceiptActivity.
                        task.runnable.employee.setResult(Activity.RESULT_OK, intent);
                        task.runnable.employee.finish();
                    }


                    // Editing needs a role string containing "admin" in any case ("SuperAdmin"
                    // also matches), or canEdit without readOnly; without either, a dashboard
                    // click does nothing but log.
                    if (task.runnable.employee._parent.equals("dashboard") && (Helper.userRoles.toLowerCase().contains("admin") || (Helper.canEdit && !Helper.readOnly))) {
                        Intent intent = new Intent(task.runnable.employee.getBaseContext(), ContactActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("mode", "edit");
                        intent.putExtra("type", "employee");
                        intent.putExtra("ContactCode", contactCode);
                        intent.putExtra("ContactID", contactID);
                        intent.putExtra("contact", new Gson().toJson(task.runnable.employee.contacts.get(contactPosition)));
                        // The edit screen is started as a new activity and this search screen is
                        // closed.
                        task.runnable.employee.startActivity(intent);
                        task.runnable.employee.finish();
                    }

                    if (task.runnable.employee._parent.equals("ix")) {
                        Intent intent = new Intent(task.runnable.employee.getBaseContext(), TransferSlipActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("Method", "Employee");
                        intent.putExtra("ContactCode", contactCode);
                        intent.putExtra("ContactID", contactID);
                        // This branch uses the key "contacts" rather than "contact", so its
                        // receiver must read that key.
                        intent.putExtra("contacts", new Gson().toJson(task.runnable.employee.contacts.get(contactPosition)));
                        task.runnable.employee.setResult(Activity.RESULT_OK, intent);
                        task.runnable.employee.finish();
                    }

                    // This still runs after finish(), which only schedules the activity's closing,
                    // so the list is still readable here.
                    Log.d("Contact Click", "onContactClick position: " + task.runnable.employee.contacts.get(contactPosition).toString());
                }
                break;

            case "selected":
                Log.d("Selected", "handled");
                break;

            case "deselected":
                Log.d("Deselected", "handled");
                break;
        }

        // Same permission rule as the edit branch; users without it never see the selection menu
        // items change.
        if (Helper.userRoles.toLowerCase().contains("admin") || (Helper.canEdit && !Helper.readOnly)) {
            // mapSelected is the adapter's current selection; three selected rows opened from the
            // dashboard show Delete with the badge "3".
            if (mapSelected.size() > 0) {
                if (task.runnable.employee._parent.equals("dashboard")) {
                    MenuItem m = task.runnable.employee.mnu.findItem(R.id.delete);
                    m.setIcon(Helper.createBadgeIcon(task.runnable.employee.ctx, "Delete", String.valueOf(mapSelected.size()), R.drawable.g_trash_24_menu, true));
                    m.setVisible(true);
                }
                if (task.runnable.employee._parent.equals("")) {
                    MenuItem m = task.runnable.employee.mnu.findItem(R.id.selectall);
                    m.setIcon(Helper.createBadgeIcon(task.runnable.employee.ctx, "Select All", String.valueOf(mapSelected.size()), R.drawable.select_all_24, true));
                    m.setVisible(true);
                }
                if (task.runnable.employee._parent.equals("ix")) {
                    MenuItem m = task.runnable.employee.mnu.findItem(R.id.selectall);
                    m.setIcon(Helper.createBadgeIcon(task.runnable.employee.ctx, "Select All", String.valueOf(mapSelected.size()), R.drawable.select_all_24, true));
                    m.setVisible(true);
                }
            } else {
                // With nothing selected, both items are hidden whichever screen opened the search.
                task.runnable.employee.mnu.findItem(R.id.delete).setVisible(false);
                task.runnable.employee.mnu.findItem(R.id.selectall).setVisible(false);
            }
        }
    }
}
