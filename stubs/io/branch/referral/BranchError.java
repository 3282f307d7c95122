// Stand-in for the Branch SDK's BranchError, written for this project: not the vendor's code. The
// stand-in Branch never fails, so no error is ever made; the type is what the callback names.
package io.branch.referral;

public class BranchError {
}
