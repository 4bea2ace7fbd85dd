package com.google.chrome.bookmarks.sync.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.google.wireless.gdata2.client.AuthenticationException;

import java.io.IOException;

/**
 * The account of one sync and the auth token that the server is shown for it.
 */
public class AuthInfo {
  private final Context mContext;
  private final Account mAccount;
  private final String mAuthTokenType;
  private String mAuthToken;

  /**
   * Builds the AuthInfo of a sync.
   */
  public interface Builder {
    public Builder setContext(Context context);

    public Builder setAccount(Account account);

    public Builder setAuthTokenType(String authTokenType);

    public AuthInfo build();
  }

  /**
   * Builds an AuthInfo whose token comes from the AccountManager.
   */
  public static class DefaultBuilder implements Builder {
    private Context mContext;
    private Account mAccount;
    private String mAuthTokenType;

    @Override
    public Builder setContext(Context context) {
      mContext = context;
      return this;
    }

    @Override
    public Builder setAccount(Account account) {
      mAccount = account;
      return this;
    }

    @Override
    public Builder setAuthTokenType(String authTokenType) {
      mAuthTokenType = authTokenType;
      return this;
    }

    @Override
    public AuthInfo build() {
      return new AuthInfo(mContext, mAccount, mAuthTokenType);
    }
  }

  private AuthInfo(Context context, Account account, String authTokenType) {
    mContext = context;
    mAccount = account;
    mAuthTokenType = authTokenType;
  }

  public Account getAccount() {
    return mAccount;
  }

  public String getAccountName() {
    return mAccount == null ? null : mAccount.name;
  }

  public String getAccountType() {
    return mAccount == null ? null : mAccount.type;
  }

  /**
   * Asks the AccountManager for the token, blocking; a cancelled sign-in prompt throws
   * OperationCanceledException.
   */
  public String getAuthToken()
      throws OperationCanceledException, IOException, AuthenticationException {
    try {
      mAuthToken = AccountManager.get(mContext).blockingGetAuthToken(mAccount, mAuthTokenType, true);
    } catch (AuthenticatorException e) {
      throw new AuthenticationException("The authenticator failed", e);
    }
    return mAuthToken;
  }

  /**
   * Tells the AccountManager that the token handed out last is no longer good.
   */
  public void invalidateAuthToken() {
    if (mAuthToken != null) {
      AccountManager.get(mContext).invalidateAuthToken(mAccount.type, mAuthToken);
    }
  }
}
