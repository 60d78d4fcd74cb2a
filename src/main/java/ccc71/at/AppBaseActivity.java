/*
 * Empty activity base type adding nothing to SupportBase's behavior.
 */
package ccc71.at;

import ccc71.at.activities.SupportBase;

public class AppBaseActivity extends SupportBase {

}
